/*
 * Fragment that shows an event popup image. Tapping the image sends an event-giftbox request. On a
 * result code of 0 it stores the premium expiry (multiplied by 1000), shows a message built from
 * EventManager.mainEvent and finishes; any other code shows an error toast.
 */
package net.pelvador.act;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.pelvador.R;
import net.pelvador.ad.EventManager;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsUtil;
import net.pelvador.net.SesData;
import net.pelvador.obj.TomsFragment;

public class MainLayer extends TomsFragment {

    private ImageView popup;

    @Override
    public void onCreateView(LayoutInflater inflater, ViewGroup container) {
        final View view=inflater.inflate(R.layout.main_layer, container, true);
        popup = (ImageView) view.findViewById(R.id.popup);
        popup.setOnClickListener(click);
    }

    /**
     * mainEvent is reset only after destroy. The handler builds its toast before calling finish,
     * so the message still reads the old value.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventManager.mainEvent=0;
    }

    private View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            joinEvent();
        }
    };

    private void joinEvent() {
        final SesData data = new SesData(SesData.REQ_CODE_EVENT_GIFTBOX);
        data.setHandler(handler);
        TomsManager.sendData(data);
    }

    /**
     * Any exception, for example when msg.obj is not an SesData, is ignored without a toast.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                final SesData data = (SesData) msg.obj;
                log(".handler : " + data);
                if (data.getRT() == 0) {
                    TomsManager.me.premiumExpireTime = data.getBodyLong("PT") * 1000;
                    toast(TomsUtil.getString(R.string.msg_event_giftbox, Integer.valueOf(EventManager.mainEvent)));
                    finish();
                } else {
                    TomsUtil.toastError(context, data.getRT());
                }
            } catch (Exception e) {}
        }
    };

}
