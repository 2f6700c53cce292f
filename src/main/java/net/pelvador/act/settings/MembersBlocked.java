/*
 * Lists blocked members and lets the user unblock one. On creation it requests the blocked list. A
 * single Handler takes both that reply and the unblock reply, and chooses the path by msg.what. A
 * long press stores the row position in the menu dialog's tag. Picking the first menu entry copies
 * that position into positionToUnblock and sends the unblock request. When that request succeeds,
 * the row at that position is removed from the adapter.
 */
package net.pelvador.act.settings;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import net.pelvador.R;
import net.pelvador.adpt.MemberAdapter;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsMember;
import net.pelvador.net.SesData;
import net.pelvador.obj.MenuDialog;
import net.pelvador.obj.TomsFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class MembersBlocked extends TomsFragment
{
    private ListView list;
    private MenuDialog dialog;
    /**
     * -1 means no unblock is pending. It is set just before sending and reset after a successful
     * reply, so it holds only one position at a time.
     */
    private int positionToUnblock = -1;

    /**
     * This list is shared with the adapter and is cleared before each refill.
     */
    private ArrayList<TomsMember> members = new ArrayList<TomsMember>();
    private MemberAdapter adapter;

    public void onCreateView(LayoutInflater inflater, ViewGroup container)
    {
        View view = inflater.inflate(R.layout.settings_blocked, container, true);
        setTitle(R.string.title_settings_blocked);

        list = (ListView) view.findViewById(R.id.list);

        dialog = new MenuDialog(activity, null, R.array.unblock_menu, menuClick);
        
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
        	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        		// The footer view follows the adapter's rows, so a position at or past getCount()
        		// is the footer and gets no menu. Both paths return false, so the long press is
        		// not marked as consumed.
        		if (position >= adapter.getCount())
        			return false;
        		// The row position travels in the dialog tag and is read back in menuClick by
        		// parsing its string form.
        		dialog.setTag(position);
        		dialog.setTitle(adapter.getItem(position).nickname);
        		dialog.show();
        		return false;
			}
        });

        getMembers();
    }

    private DialogInterface.OnClickListener menuClick = new DialogInterface.OnClickListener() {
        
        public void onClick(DialogInterface dialog, int which) {
            
            int position = Integer.parseInt( MembersBlocked.this.dialog.getTag().toString() );
            // Only the first entry of the unblock menu acts. Any other choice closes the dialog
            // with no request.
            if(which == 0){
            	positionToUnblock = position;
                unblock(adapter.getItem(position).email);
            }
        }
    };

    
    /**
     * The list fetch shows no progress indicator. The handler's dismissProgress call runs anyway.
     */
    private void getMembers(){

        SesData ys = new SesData(SesData.REQ_CODE_MEMBERS_BLOCKED);
        ys.setHandler(handler);
        TomsManager.sendData(ys);
    }

    
    private void unblock(String email)
    {
        activity.showProgress();

        SesData ys = new SesData(SesData.REQ_CODE_MEMBER_BLOCK);
        ys.putBodyVal("EM", email);
        // An unblock goes out as a block request carrying "BT" 0, together with the member's email
        // under "EM".
        ys.putBodyVal("BT", 0);
        ys.setHandler(handler);
        TomsManager.sendData(ys);
    }

    
    
    Handler handler = new Handler() {
        
        public void handleMessage(Message msg)
        {
            dismissProgress();
                        
            if (msg.what == SesData.RES_CODE_MEMBERS_BLOCKED) {
                SesData s = (SesData) msg.obj;
                
                log(".handler : " + s);
                
                if (s.getRT() == 0) {
                    try {
                                                
                        // The list is cleared before parsing, so a repeated reply replaces the
                        // entries instead of adding to them.
                        members.clear();
                        // Each element must have string fields "EM", "NN" and "PF". If any field
                        // is missing, an exception jumps to the empty catch, so the adapter setup
                        // below does not run.
                        JSONArray ja = s.getBodyArray("DL");
                        for (int i = 0; i < ja.length(); i++)
                        {
                            JSONObject jo = ja.getJSONObject(i);
                            TomsMember cb = new TomsMember(jo.getString("EM"), jo.getString("NN"));
                            cb.photo = jo.getString("PF");
                            members.add(cb);
                        }

                        adapter = new MemberAdapter(activity, R.layout.settings_blocked_item, members);
                            
                        // The footer is added before setAdapter. Each successful reply builds a
                        // new adapter and adds its footer.
                        list.addFooterView(adapter.getFooter());

                        list.setAdapter(adapter);

                        // An empty result hides the list entirely instead of showing an empty one.
                        if (adapter.getCount() > 0)
                            list.setVisibility(View.VISIBLE);
                        else
                            list.setVisibility(View.GONE);

                    } catch (Exception ex) {
                    }

                }
            }
            else if (msg.what == SesData.RES_CODE_MEMBER_BLOCK){
                           
                try {
                    SesData s = (SesData) msg.obj;
                    
                    if (s.getRT() == 0) {
                        toast(R.string.msg_profile_unblocked);
                        // The stored position picks the row to remove. The view is then notified
                        // so the row disappears.
                        adapter.remove(positionToUnblock);
                        positionToUnblock = -1;
                        adapter.notifyDataSetChanged();
                    }
                    
                } catch (Exception ex) {
                }
            }
        }
    };

}
