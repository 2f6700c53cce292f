/*
 * Shows the members of one fence in a grid, as a child screen of GFenceInfo. onCreateView reads
 * the fence id, asks the server for its members and copies the join toggle's visibility and state
 * from the parent. Each reply rebuilds the adapter and the member count. The join toggle here
 * forwards clicks to the parent's, and joined updates the toggle and fetches the list again.
 */
package net.pelvador.act.meetings;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.TextView;

import net.pelvador.R;
import net.pelvador.adpt.MemberAdapter;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsMember;
import net.pelvador.app.TomsUtil;
import net.pelvador.gps.GFence;
import net.pelvador.net.SesData;
import net.pelvador.obj.TomsFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class GFenceMembers extends TomsFragment {
    private GFenceInfo parent;
    private MemberAdapter adapter;
    private GFence gfence;
    private GridView list;
    private TextView userCount;
    private Button back;
    private CheckedTextView join;
    /**
     * Thumbnail size in pixels, read from a dimension resource before the first request.
     */
    private int THUMB_PX_SIZE;

    @Override
    public void onCreateView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.gfence_members, container, true);
        setClickable(false);

        if (super.parent instanceof GFenceInfo)
            this.parent = (GFenceInfo) super.parent;

        this.list = root.findViewById(R.id.list);
        this.userCount = root.findViewById(R.id.user_count);
        // Shows a count of 0 until the first reply arrives.
        this.userCount.setText(TomsUtil.getString(R.string.gfence_member_count, 0));
        this.back = root.findViewById(R.id.back);
        this.join = root.findViewById(R.id.join);

        this.back.setOnClickListener(click);
        this.join.setOnClickListener(click);

        THUMB_PX_SIZE = TomsUtil.getDimenPixel(activity, R.dimen.pixel_100);

        Bundle b = getArguments();
        // Without an id argument or a GFenceInfo parent no request is sent, the grid stays empty
        // and the join toggle is left as laid out.
        if (!b.containsKey("id") || parent == null)
            return;

        gfence = new GFence(b.getLong("id"));
        reqMembers();

        // Mirrors the parent's join toggle so both show the same membership state.
        join.setVisibility(parent.join.getVisibility());
        join.setChecked(parent.join.isChecked());
    }

    private void reqMembers() {
        log(".reqMembers");
        // The progress indicator stays up until the handler receives a reply.
        showProgress();
        SesData req = new SesData(SesData.REQ_CODE_GFENCE_MEMBERS);
        req.putBodyVal("FI", gfence.id);
        req.setHandler(handler);
        TomsManager.sendData(req);
    }

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            dismissProgress();
            log(".handler : " + msg);
            if (msg.what == SesData.RES_CODE_GFENCE_MEMBERS) {
                SesData res = (SesData) msg.obj;
                if (res.getRT() == 0) {
                    try {
                        // Each reply replaces the member list instead of adding to it, so a
                        // refetch from joined doesn't duplicate rows.
                        gfence.members.clear();

                        JSONArray item = res.getBodyArray("PL");
                        for (int i = 0; i < item.length(); i++) {
                            JSONObject member = item.getJSONObject(i);
                            TomsMember m = new TomsMember(member.getString("EM"));
                            m.fromData(member);
                            gfence.members.add(m);
                        }

                        // A new adapter per reply; the item listener is attached here so it never
                        // runs before an adapter exists.
                        adapter = new MemberAdapter(activity, R.layout.gfence_members_item, gfence.members);
                        adapter.setThumbCfg(THUMB_PX_SIZE, true);
                        list.setOnItemClickListener(itemClick);
                        list.setAdapter(adapter);
                        userCount.setText(TomsUtil.getString(R.string.gfence_member_count, adapter.getCount()));
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        ;
    };
    private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            TomsMember member = adapter.getItem(position);
            // Members without a photo are not opened; the rest go to the parent's profile screen.
            // parent is non-null here because items only exist after a request, and a request
            // needs a parent.
            if (member == null || TomsUtil.isNullOrEmpty(member.photo))
                return;

            GFenceMembers.this.parent.goProfile(member.email);
        }
    };

    private View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    activity.onBackPressed();
                    break;
                case R.id.join:
                    // Clicking join here clicks the parent's toggle, so joining is handled by the
                    // parent.
                    if (parent != null)
                        parent.join.performClick();
                    break;
            }
        }
    };

    /**
     * Sets the toggle to the new membership state and reloads the members so the grid reflects the
     * join or leave.
     */
    public void joined(boolean isMember) {
        join.setChecked(isMember);
        reqMembers();
    }
}
