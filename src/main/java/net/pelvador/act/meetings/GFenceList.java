/*
 * Lists geofences from the server page by page in a sortable ListView, with a gallery of featured
 * fences above it and a strip showing the latest channel message. onCreateView wires the views and
 * sends the featured request. Picking a sort button resets paging through reload, and the list
 * adapter's slide callbacks ask for further pages or a reload. Every server reply, and each
 * channel message delivered through the receiver registered with GChannelManager, arrives on the
 * shared handler. That handler fills the adapters and opens, at most once, the fence whose id came
 * in the arguments. The static refreshFlag decides whether coming back from a child screen
 * triggers a fresh load.
 */
package net.pelvador.act.meetings;

import android.Manifest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

import net.pelvador.R;
import net.pelvador.act.billing.BillingItems;
import net.pelvador.act.messages.GChannelRoom;
import net.pelvador.adpt.GFenceAdapter;
import net.pelvador.adpt.GFenceFeaturedAdapter;
import net.pelvador.adpt.TomsListAdapter;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsSettings;
import net.pelvador.app.TomsUtil;
import net.pelvador.gps.GFence;
import net.pelvador.msg.GChannelManager;
import net.pelvador.msg.Msg;
import net.pelvador.net.SesData;
import net.pelvador.obj.TomsFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class GFenceList extends TomsFragment {
    /**
     * Page size: each list request asks for this many fences, starting at offset batchCount *
     * REQ_COUNT.
     */
    private final int REQ_COUNT = 20;

    private RadioGroup sort;
    private CheckBox sortMap;
    /**
     * Server sort codes, one per child of the sort RadioGroup and in the same order; sortClick and
     * setListType both map a child index to this array.
     */
    private String[] listTypes = {"N", "H", "J", "Z", "M"};
    private String listType = "";
    /**
     * Fences loaded since the last reload; a count of zero tells the handler that the reply is the
     * first page and the adapter must be replaced.
     */
    private Integer count = 0;
    /**
     * Number of pages requested so far; reqList sends only when this equals the number of pages
     * implied by count, so at most one page is in flight.
     */
    private int batchCount = 0;
    /**
     * Generation bumped by each reload; replies to requests made under an older value are ignored.
     */
    private int listGen = 0;
    private GFenceAdapter adapter;
    private GFenceFeaturedAdapter fadapter;
    private ListView list;
    private Gallery featuredList;
    /**
     * Cleared before opening the map or a fence screen so that returning to this list keeps its
     * contents; onDetachChild reloads only while it is true and then sets it back to true.
     */
    public static boolean refreshFlag = true;
    private Animation animation;
    private ImageView progress;
    private Bundle extras;
    /**
     * Callbacks used by the list adapter: list() asks for the next page and refresh() restarts
     * from the first.
     */
    private TomsListAdapter.OnSlideListener slide = new TomsListAdapter.OnSlideListener() {
        @Override
        public AbsListView getListView() {
            return list;
        }

        @Override
        public void list() {
            reqList();
        }

        @Override
        public void refresh() {
            reload();
        }
    };

    private TextView sortText;
    private ImageButton gfenceLightCreate;
    /**
     * Rows of the main list go through goInfo, which picks the target screen by fence type and
     * owner.
     */
    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            GFence gfence = (GFence) parent.getItemAtPosition(position);

            goInfo(gfence);
        }
    };

    /**
     * Shared by every button wired in onCreateView and onDetachChild; gfence_list_m opens the
     * editor with type P, and the channel strip opens the room for the current channel id.
     */
    private View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle b = new Bundle();
            switch (v.getId()) {
                case R.id.gfence_light:
                    goFragment(GFenceLightEditor.class, b);
                    break;
                case R.id.h_gfence_create:
                    goFragment(GFenceEditor.class);
                    break;
                case R.id.gfence_list_m:
                    b.putString("type", "P");
                    goFragment(GFenceEditor.class, b);
                    break;
                case R.id.gfence_sort_map:
                    goMap();
                    break;
                case R.id.ad_me:
                    goFragment(BillingItems.class);
                    break;
                case R.id.gchannel_bg:
                    b.putLong("id", GChannelManager.getChannel());
                    goFragment(GChannelRoom.class, b);
                    break;
            }
        }
    };

    /**
     * Featured gallery items always open GFenceInfo, without the type routing that main list rows
     * get.
     */
    private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Bundle b = new Bundle();
            b.putLong("id", ((GFence) (parent.getItemAtPosition(position))).id);
            goFragment(GFenceInfo.class, b);
        }
    };


    /**
     * Uses the index of the checked child to choose the sort code, shows that button's tag as the
     * sort label and reloads; every child of the group must be a sort button carrying a tag.
     */
    private RadioGroup.OnCheckedChangeListener sortClick = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            for (int i = 0; i < sort.getChildCount(); i++) {
                View child = sort.getChildAt(i);
                if (child.getId() != checkedId)
                    continue;

                listType = listTypes[i];

                sortText.setText(((ViewGroup) group).findViewById(checkedId).getTag().toString());
                reload();
                break;
            }
        }
    };
    /**
     * Single receiver for list pages, featured fences and pushed channel messages; any exception
     * while parsing is swallowed and ends handling of that message, and the pending argument
     * navigation is tried after every message.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            dismissProgress();
            log(".handler : " + msg);
            try {
                if (msg.what == SesData.RES_CODE_GFENCES) {
                    SesData res = (SesData) msg.obj;
                    if (res.getRT() == 0) {
                        // First page after a reload: a fresh adapter drops the previous rows.
                        if (count == 0) {
                            adapter = new GFenceAdapter(activity, null);
                            adapter.setOnSlideListener(slide);
                            list.setAdapter(adapter);
                        }

                        if (res.has("LT")) {
                            // LT arrives in seconds and is stored in milliseconds, so 60 becomes
                            // 60000.
                            GFenceLightEditor.lastExpireTime = res.getBodyLong("LT") * 1000;
                        }

                        JSONArray jFenceList = res.getBodyArray("FL");
                        if (jFenceList != null && jFenceList.length() > 0) {
                            for (int i = 0; i < jFenceList.length(); i++) {
                                JSONObject item = jFenceList.getJSONObject(i);
                                GFence fence = new GFence(item.getLong("FI"));
                                fence.fromData(item);
                                adapter.add(fence);
                                // count drives getBatchCount, which is what lets reqList send the
                                // next page.
                                count++;
                            }
                            list.requestLayout();
                        } else
                            adapter.notifyDataSetChanged();
                    }

                    // The spinner stops for every list reply, including ones with a non-zero RT.
                    progress.clearAnimation();
                    progress.setVisibility(View.GONE);
                } else if (msg.what == SesData.RES_CODE_GFENCES_PREMIUM) {
                    SesData res = (SesData) msg.obj;
                    if (res.getRT() == 0) {
                        // On each successful reply the featured list is replaced as a whole.
                        fadapter.clear();

                        JSONArray jFenceList = res.getBodyArray("FL");
                        if (jFenceList != null && jFenceList.length() > 0) {
                            for (int i = 0; i < jFenceList.length(); i++) {
                                JSONObject item = jFenceList.getJSONObject(i);
                                GFence fence = new GFence(item.getLong("FI"));
                                fence.fromData(item);
                                fadapter.add(fence);
                            }

                            fadapter.notifyDataSetChanged();
                            featuredList.setSelection(jFenceList.length());
                        } else
                            fadapter.notifyDataSetChanged();
                    }
                } else if (msg.what == SesData.RES_CODE_GCHANNEL_MSG_RECEIVE) {
                    Msg data = (Msg) msg.obj;
                    setChannelMsg(data);
                }

                // extras only survives onCreateView when the arguments carried an id; each go*
                // helper clears it, so the fence opens on the first message handled after
                // creation.
                if (extras != null) {
                    goInfo(extras);
                }
            } catch (Exception ignored) {
            }
        }

        ;
    };
    private TextView gchannelName;
    private TextView gchannelMsg;
    private View gchannelBg;

    @Override
    public void onCreateView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.gfence_list, container, true);
        setTitle(R.string.title_gfence);
        refreshFlag = true;
        this.animation = AnimationUtils.loadAnimation(this.context, R.anim.spinner);
        this.progress = root.findViewById(R.id.progress);
        this.featuredList = root.findViewById(R.id.gfence_featured_list);
        this.list = root.findViewById(R.id.gfence_list);
        this.sort = root.findViewById(R.id.gfence_sort);
        this.sortText = root.findViewById(R.id.gfence_sort_text);
        this.gfenceLightCreate = root.findViewById(R.id.gfence_light);
        this.sortMap = root.findViewById(R.id.gfence_sort_map);

        this.list.setOnItemClickListener(listener);
        // The create button belongs to the activity, so its listener is set again in onDetachChild
        // after a child screen closes.
        this.activity.gfenceCreate.setOnClickListener(click);
        this.gfenceLightCreate.setOnClickListener(click);
        this.sort.setOnCheckedChangeListener(sortClick);
        this.sortMap.setOnClickListener(click);

        this.gchannelBg = root.findViewById(R.id.gchannel_bg);
        this.gchannelBg.setOnClickListener(click);
        this.gchannelName = root.findViewById(R.id.gchannel_name);
        this.gchannelMsg = root.findViewById(R.id.gchannel_msg);

        // Registers handler so GChannelManager delivers channel messages here; onDestroy removes
        // it and onDetachChild sets it again.
        GChannelManager.setReceiver(handler, getClass());

        // With no channel joined, the message strip and its parent are hidden.
        if (GChannelManager.getChannel() == 0) {
            toggleGChannel(false);
        }

        fadapter = new GFenceFeaturedAdapter(this.context, new ArrayList<GFence>());
        adapter = new GFenceAdapter(this.activity, null);
        adapter.setOnSlideListener(slide);
        this.list.setAdapter(adapter);
        this.featuredList.setOnItemSelectedListener(GFenceFeaturedAdapter.getSelectedListener(this.featuredList));
        this.featuredList.setOnItemClickListener(itemClick);
        this.featuredList.setAdapter(fadapter);
        // Selects the first sort code; clicking its radio button runs sortClick, which reloads,
        // and leaves refreshFlag false because listType started empty.
        setListType(listTypes[0]);

        reqPremiumList();
        setChannelMsg(null);

        // Keeps the arguments only if they name a fence id to open once data arrives.
        this.extras = getArguments();
        if (extras != null && !extras.containsKey("id")) {
            extras = null;
        }

        TomsManager.clearBadge(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GChannelManager.setReceiver(null, getClass());
    }

    @Override
    public void onDetachChild() {
        super.onDetachChild();
        // Back from a child screen: takes back the channel receiver and the create button, and
        // reloads both lists unless the screen that opened the child set refreshFlag to false.
        GChannelManager.setReceiver(handler, getClass());
        this.activity.gfenceCreate.setOnClickListener(click);

        if (refreshFlag) {
            reqPremiumList();
            reload();
        }
        refreshFlag = true;
        setChannelMsg(null);
    }

    @Override
    public void onPermissionsResult(ArrayList<String> granted, ArrayList<String> denied) {
        // Runs after the location permission request made by goMap; the map opens only when
        // nothing was denied.
        if (denied.size() == 0)
            goMap();
    }

    private int getBatchCount() {
        // Pages filled by count fences, rounded up: with 20 per page, 0 gives 0, 20 gives 1 and 25
        // gives 2.
        return (int) Math.ceil(count * 1.0f / REQ_COUNT);
    }

    private void reqList() {
        // Trace after reload: count 0 and batchCount 0, so offset 0 is sent and batchCount becomes
        // 1; until that reply lands getBatchCount stays 0 and further calls return. A full page of
        // 20 makes both 1, so the next request starts at 20. After a short page of 15, one more
        // request at offset 20 goes out; if it brings nothing, count stays 15 against batchCount 2
        // and paging stops.
        if (batchCount != getBatchCount())
            return;

        SesData req = new SesData(SesData.REQ_CODE_GFENCES);
        req.putBodyVal("ST", listType);
        req.putBodyVal("SV", "");
        req.putBodyVal("SC", batchCount * REQ_COUNT);
        req.putBodyVal("RC", REQ_COUNT);
        // Pages answering a request made before the latest reload are dropped.
        final int gen = listGen;
        req.setHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (gen == listGen)
                    handler.handleMessage(msg);
            }
        });
        TomsManager.sendData(req);

        batchCount = getBatchCount() + 1;
    }

    private void reqPremiumList() {
        SesData req = new SesData(SesData.REQ_CODE_GFENCES_PREMIUM);
        // Featured replies go straight to handler, without the generation check used for list
        // pages.
        req.setHandler(handler);
        TomsManager.sendData(req);
    }

    public void reload() {
        log(".reload");
        // Bumping listGen makes any list page still in flight from the previous sort be ignored.
        listGen++;
        count = 0;
        batchCount = 0;

        progress.setVisibility(View.VISIBLE);
        progress.startAnimation(this.animation);

        reqList();
    }

    public void setListType(String type) {
        // refreshFlag becomes true only when the requested type equals the current one.
        refreshFlag = listType.equals(type);

        listType = type;

        for (int i = 0; i < listTypes.length; i++) {
            // performClick checks the matching radio button, and a change of checked button runs
            // sortClick and so reload.
            if (listTypes[i].equals(type))
                sort.getChildAt(i).performClick();
        }
    }

    private void goMap() {
        String[] permissions = {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        };
        // When requestPermissions returns true the map is not opened here; onPermissionsResult
        // calls goMap again once the user answers.
        if (TomsUtil.requestPermissions(this.activity, permissions))
            return;

        refreshFlag = false;
        goFragment(GMap.class);
    }

    private void goInfo(GFence gfence) {
        log(".goInfo : " + gfence.id);

        Bundle b = new Bundle();
        b.putLong("id", gfence.id);
        // Fences of type T open the member screen when their member email matches the signed-in
        // user's, and the light info screen otherwise; all other types open GFenceInfo.
        if (gfence.type.equals("T") && gfence.member.email.equals(TomsManager.me.email)) {
            goLightMembers(b);
        } else if (gfence.type.equals("T")) {
            goLightInfo(b);
        } else {
            goInfo(b);
        }

        refreshFlag = false;
    }

    /**
     * Each go* helper clears extras after navigating, so the fence named in the arguments is
     * opened at most once.
     */
    private void goInfo(Bundle b) {
        if (b != null) {
            goFragment(GFenceInfo.class, b);
        }
        extras = null;
    }

    private void goLightInfo(Bundle b) {
        if (b != null) {
            goFragment(GFenceLightInfo.class, b);
        }
        extras = null;
    }

    private void goLightMembers(Bundle b) {
        if (b != null) {
            goFragment(GFenceLightMembers.class, b);
        }
        extras = null;
    }

    /**
     * With null, shows the newest cached channel message by calling itself with it, or leaves the
     * message text as it was when the cache is empty; the name is blanked first so a message
     * without a sender shows no name.
     */
    private void setChannelMsg(Msg data) {
        gchannelName.setText("");
        if (data == null) {
            if (GChannelManager.channelMsgs.size() > 0) {
                data = GChannelManager.channelMsgs.get(GChannelManager.channelMsgs.size() - 1);
                setChannelMsg(data);
            }
        } else {
            if (data.sender != null) {
                gchannelName.setText(data.sender.nickname);
            }

            if (data.msgType.equals("S")) {
                gchannelMsg.setText(TomsUtil.getString(R.string.chat_msg_sticker));
            } else {
                gchannelMsg.setText(data.message);
            }
        }

        if (data != null) {
            // TYPE_PUSH messages use the second layer colour, all others the first.
            if (data.type == Msg.TYPE_PUSH)
                gchannelMsg.setTextColor(context.getResources().getColor(R.color.txt_gchannel_layer_2));
            else
                gchannelMsg.setTextColor(context.getResources().getColor(R.color.txt_gchannel_layer_1));
        }
    }

    /**
     * Hides the strip's parent when no channel is joined, shows or hides the strip's three views,
     * and stores the choice in the GchannelPopup setting.
     */
    private void toggleGChannel(boolean active) {
        if (GChannelManager.getChannel() == 0) {
            ((View) gchannelBg.getParent()).setVisibility(View.GONE);
        }

        if (active) {
            gchannelName.setVisibility(View.VISIBLE);
            gchannelMsg.setVisibility(View.VISIBLE);
            gchannelBg.setVisibility(View.VISIBLE);
        } else {
            gchannelBg.setVisibility(View.GONE);
            gchannelName.setVisibility(View.GONE);
            gchannelMsg.setVisibility(View.GONE);
        }

        TomsManager.getSettings().set(TomsSettings.SettingKey.GchannelPopup, active);
    }
}
