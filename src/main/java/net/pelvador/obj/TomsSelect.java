/*
 * Shows an Android Menu as a dialog list. init strips the title bar, background and dimming,
 * inflates the layout, and binds a SelectAdapter that draws each MenuItem as a CheckBox showing
 * its title and icon. Callers react to taps through setOnItemClickListener and can set the title
 * or replace the close action; by default the close button dismisses the dialog. Pressing back
 * dismisses the dialog and also forwards the press to the hosting Activity when the context is
 * one.
 */
package net.pelvador.obj;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import net.pelvador.R;

public class TomsSelect extends Dialog {
    /**
     * Default close action; inside the anonymous class "this" would be the listener, so getThis()
     * is used to reach the dialog.
     */
    protected View.OnClickListener listenerCancel = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            getThis().dismiss();
        }
    };
    protected TextView title;
    protected ImageButton close;
    protected ListView list;
    protected SelectAdapter adapter;
    /**
     * Only read by onBackPressed; it is assigned after init returns, so it is still null while
     * init runs.
     */
    protected Context context;

    public TomsSelect(Context context, Menu menu) {
        super(context);
        init(R.layout.toms_select, menu);
        this.context = context;
    }

    public TomsSelect(Context context, int resId, Menu menu) {
        super(context);
        init(resId, menu);
        this.context = context;
    }

    /**
     * Order matters here: requestWindowFeature has to come before setContentView, and the
     * findViewById lookups only work once the content view is set.
     */
    private void init(int resId, Menu menu) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(resId);
        // The transparent background and removed dim leave the layout's own shapes as the whole
        // visible dialog.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        adapter = new SelectAdapter(getContext(), menu);
        title = ((TextView) findViewById(R.id.select_title));
        close = ((ImageButton) findViewById(R.id.select_close));
        list = ((ListView) findViewById(R.id.select_list));
        list.setAdapter(adapter);
        // A custom layout passed to the second constructor may leave out the close button, so the
        // listener is only attached when one was found.
        if (close != null)
            close.setOnClickListener(listenerCancel);
    }

    public ListView getListView() {
        return list;
    }

    @Override
    public void setTitle(CharSequence titleStr) {
        title.setText(titleStr);
    }

    @Override
    public void setTitle(int titleLayout) {
        title.setText(titleLayout);
    }

    public void setOnCloseListener(View.OnClickListener listener) {
        close.setOnClickListener(listener);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        if (list != null)
            list.setOnItemClickListener(listener);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Forward the back press to the owning activity as well
        try {
            ((Activity) context).onBackPressed();
        } catch (Exception ignored){
        }
    }

    protected TomsSelect getThis() {
        return this;
    }

    /**
     * Reads the Menu directly on every call instead of copying it, so each row shows the item as
     * it is when drawn.
     */
    class SelectAdapter extends BaseAdapter {
        protected Menu menu;
        protected int layout = R.layout.toms_select_item;
        protected Context context;
        protected LayoutInflater inflater;

        public SelectAdapter(Context pContext, Menu pMenu) {
            context = pContext;
            menu = pMenu;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return menu.size();
        }

        @Override
        public MenuItem getItem(int position) {
            return menu.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position is used as the id, so the third row has id 2 whatever the
            // MenuItem's own id is.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are, and only their text and icon are rewritten
            // below.
            if (convertView == null)
                convertView = inflater.inflate(layout, parent, false);

            MenuItem item = getItem(position);
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.select_item);
            checkBox.setText(item.getTitle());
            // The menu icon takes the place of the checkbox's usual check mark.
            checkBox.setButtonDrawable(item.getIcon());
            return convertView;
        }
    }
}
