/*
 * Creates or edits a meeting geofence record. A new form starts two days ahead with ten members,
 * while an "id" argument makes the screen load an existing record through reqInfo and the handler.
 * The save button runs uploadPhotos: premium type "P" first uploads any newly picked photos on a
 * background thread, and the handler then opens billing or calls save, while other types save at
 * once. A completed purchase comes back through bought(), which saves with the purchase attached.
 * The gfence record, the committed calendar, the scratch calendar2, the three photoUris slots and
 * the saved flag are shared by the listeners and the handler.
 */
package net.pelvador.act.meetings;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

import net.pelvador.R;
import net.pelvador.act.billing.BillingGFence;
import net.pelvador.act.billing.BillingItems;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsUtil;
import net.pelvador.bill.google.Purchase;
import net.pelvador.gps.GFence;
import net.pelvador.io.ImageManager;
import net.pelvador.net.SesData;
import net.pelvador.obj.PhotoView;
import net.pelvador.obj.TomsActivity;
import net.pelvador.obj.TomsAlert;
import net.pelvador.obj.TomsFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class GFenceEditor extends TomsFragment
{
    /**
     * Record being edited. An id of 0 marks a new record, and type "P" is the premium kind that
     * carries photos, contact info and a purchase.
     */
    private GFence gfence;
    private ImageManager im;

    private EditText        subject;
    private EditText        description;
    private EditText        maxMemberCount;
    private TextView        date;
    private TextView        place;
    private EditText        contactInfo;
    private TextView        premiumDescription;
    private TextView        premiumDescription2;
    private RadioGroup      type;
    private RadioGroup      noti;
    private LinearLayout    photos;
    private LinearLayout    premiumItem;

    private View            view;
    /**
     * Chosen place. save refuses to run while this is null; setInfo and setPlace fill it.
     */
    private MarkerOptions   markerOps;
    private TomsAlert       alert;
    private TomsAlert       alertFinish;
    private TomsAlert       alertMap;

    private DatePickerDialog    datePickerDialog;
    private TimePickerDialog    timePickerDialog;
    /**
     * calendar holds the committed meeting time sent by save. calendar2 is scratch space the
     * pickers write into, copied to calendar only after a valid time is chosen.
     */
    private Calendar            calendar;
    private Calendar            calendar2;
    /**
     * Set once a save request is sent or exit is confirmed. finish() asks for confirmation while
     * it is false.
     */
    private boolean             saved = false;
    /**
     * One slot per child of photos, by index. A null slot means no new picture was picked there,
     * so nothing is uploaded for it.
     */
    private Uri[]               photoUris = new Uri[3];
    /**
     * Uri prepared by showPhotoPicker, used when the picker result carries no data Uri of its own.
     */
    private Uri                 photoUri = null;
    private int                 photoIndex = 0;


    @Override
    public void onCreateView(LayoutInflater inflater, ViewGroup container)
    {
        view = inflater.inflate(R.layout.gfence_editor, container, true);
        setTitle(R.string.title_gfence);
        im = TomsManager.getImageManager();

        alert = new TomsAlert(activity);
        alert.setMessage(R.string.msg_gfence_delete);
        alert.setOnPositiveListener(click);

        alertFinish = new TomsAlert(activity);
        alertFinish.setMessage(R.string.msg_gfence_exit);
        alertFinish.setOnPositiveListener(click2);

        alertMap = new TomsAlert(activity);
        alertMap.setMessage(R.string.msg_members_map);
        alertMap.setOnPositiveListener(click3);

        // Default meeting time is now plus two days, e.g. Monday 10:00 gives Wednesday 10:00.
        // setDatePicker runs after this so calendar2 starts from that value.
        calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 2);
        setDatePicker();

        subject = (EditText) view.findViewById(R.id.subject);
        description = (EditText) view.findViewById(R.id.desc);
        maxMemberCount = (EditText) view.findViewById(R.id.user_count);
        date = (TextView) view.findViewById(R.id.date);
        place = (TextView) view.findViewById(R.id.place);
        noti = (RadioGroup) view.findViewById(R.id.noti);
        type = (RadioGroup) view.findViewById(R.id.gfence_type);
        premiumDescription = (TextView) view.findViewById(R.id.gfence_premium_desc);
        premiumDescription2 = (TextView) view.findViewById(R.id.gfence_premium_desc2);
        photos = (LinearLayout) view.findViewById(R.id.gfence_premium_photos);
        premiumItem = (LinearLayout) view.findViewById(R.id.gfence_premium_item);
        contactInfo = (EditText) view.findViewById(R.id.contact);

        date.setOnClickListener(click);
        place.setOnClickListener(click);
        maxMemberCount.addTextChangedListener(textListener);
        // The save button belongs to the activity, not this view, so onDetachChild binds it to
        // this fragment again.
        activity.gfenceSave.setOnClickListener(click);

        ((RadioButton)type.getChildAt(0)).setChecked(true);
        // Every photo slot shares the click listener, which tells slots apart by their parent
        // layout.
        for(int i=0; i<photos.getChildCount() ;i++)
        {
            photos.getChildAt(i).setOnClickListener(click);
        }
        // Set after textListener is attached. "10" lies in 1..999, so the watcher returns without
        // rewriting it.
        maxMemberCount.setText("10");
        date.setText(TomsUtil.formatTime(TomsUtil.getString(R.string.gfence_date), calendar.getTimeInMillis()));

        photoUris[0] = null;
        photoUris[1] = null;
        photoUris[2] = null;

        Bundle bundle = getArguments();
        // With an id the form is filled later, when the RES_CODE_GFENCE reply reaches the handler
        // and calls setInfo.
        if(bundle != null && bundle.containsKey("id"))
        {
            gfence = new GFence(bundle.getLong("id"));
            reqInfo();
        }
        else
        {
            gfence = new GFence(0L);

            if(bundle != null && bundle.containsKey("type")
                    && bundle.getString("type").equals("P"))
            {
                // The listener must be attached before performClick so the click runs check, which
                // sets gfence.type to the tag of the second button and updates the visible
                // sections.
                type.setOnCheckedChangeListener(check);
                (((RadioButton)type.getChildAt(1))).performClick();
            }
        }

        type.setOnCheckedChangeListener(check);
    }

    /**
     * Closes every alert and picker dialog so none stays on screen after the fragment is detached.
     */
    @Override public void onDetach()
    {
        super.onDetach();

        if(alert != null)           alert.dismiss();
        if(alertFinish != null)     alertFinish.dismiss();
        if(alertMap != null)        alertMap.dismiss();
        if(datePickerDialog != null)    datePickerDialog.dismiss();
        if(timePickerDialog != null)    timePickerDialog.dismiss();
    }

    @Override public void onDetachChild()
    {
        super.onDetachChild();
        activity.hideKeyboards();
        activity.gfenceSave.setOnClickListener(click);
    }

    /**
     * Unsaved changes trigger the exit alert; its OK handler sets saved and calls finish again to
     * really close.
     */
    @Override public void finish()
    {
        if(!saved)      alertFinish.show();
        else            super.finish();
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == TomsActivity.REQUEST_PHOTO && resultCode == Activity.RESULT_OK)
        {
            // A data Uri in the result is used first; otherwise the slot takes the Uri prepared
            // before the picker opened.
            if(data != null && data.getData() != null)
            {
                photoUris[photoIndex] = data.getData();
            }
            else
            {
                photoUris[photoIndex] = photoUri;
            }

            try
            {
                // Decoding errors are only logged. The slot keeps its Uri, so it is still uploaded
                // on save even without a preview.
                InputStream in = context.getContentResolver().openInputStream(photoUris[photoIndex]);
                ((PhotoView)photos.getChildAt(photoIndex)).setImageBitmap(BitmapFactory.decodeStream(in));
                in.close();
            }
            catch(Exception e)
            {
                log(".onActivityResult : ", e);
            }
        }
    }

    @Override public void onPermissionsResult(ArrayList<String> granted, ArrayList<String> denied)
    {
        // The place search opens only when no permission was denied.
        if(denied.size() == 0)
        {
            goPlaceSearch();
        }
    }


    /**
     * The response is handled in handler under RES_CODE_GFENCE, which loads the body into gfence
     * and then calls setInfo.
     */
    private void reqInfo()
    {
        showProgress();

        SesData data = new SesData(SesData.REQ_CODE_GFENCE);
        data.putBodyVal("FI", gfence.id);
        data.setHandler(handler);
        TomsManager.sendData(data);
    }

    private void setInfo()
    {
        subject.setText(gfence.title);
        description.setText(gfence.description);
        maxMemberCount.setText(Integer.toString(gfence.userCountMax));
        calendar.setTimeInMillis(gfence.date);

        setDatePicker();
        date.setText(TomsUtil.formatTime(TomsUtil.getString(R.string.gfence_date), gfence.date));

        // A marker is rebuilt from the stored location so save passes its place check without a
        // new search.
        LatLng latlng = new LatLng(gfence.location.getLatitude(), gfence.location.getLongitude());
        markerOps = new MarkerOptions();
        markerOps.position(latlng).title(gfence.placeName).icon(BitmapDescriptorFactory.fromResource(R.drawable.a007_003_01_gfence_gs02));
        place.setText(gfence.placeName);

        toggleDisplay();

        // Stored photos load into the slots by index. A saved premium record is shown as type "P",
        // and its delete alert uses the premium message.
        if(gfence.premium)
        {
            for(int i=0;i<gfence.photos.size();i++)
            {
                im.get(ImageManager.getProfileVideoPath(gfence.member.email, gfence.photos.get(i), false)
                        , (PhotoView)photos.getChildAt(i)
                        , TomsUtil.getDimenPixel(context, R.dimen.pixel_84)
                        , TomsUtil.getDimenPixel(context, R.dimen.pixel_84));
            }

            (((RadioButton)type.getChildAt(1))).setChecked(true);
            alert.setMessage(R.string.msg_gfence_delete_premium);
        }

        // performClick selects the radio button matching the stored notify value, so save reads it
        // back from the checked button's tag.
        if(gfence.notify)       noti.getChildAt(0).performClick();
        else                    noti.getChildAt(1).performClick();
    }

    /**
     * The marker title becomes the place name sent by save.
     */
    public void setPlace(MarkerOptions markerOptions)
    {
        markerOps = markerOptions;
        place.setText(markerOptions.getTitle());
    }

    public MarkerOptions getPlace()
    {
        return markerOps;
    }

    /**
     * Checks run in order: subject, member count, place. The first failure shows a toast and
     * nothing is sent.
     */
    private void save()
    {
        try
        {
            if(TomsUtil.isNullOrEmpty(subject.getText()))
            {
                toast(R.string.err_gfence_subject);
            }
            else if(TomsUtil.isNullOrEmpty(maxMemberCount.getText()))
            {
                toast(R.string.err_gfence_user_count);
            }
            else if (markerOps == null)
            {
                toast(R.string.err_gfence_place);
            }
            else if (gfence != null)
            {
                // A premium record that is neither paid in this session nor already premium stops
                // here. bought() supplies the purchase and calls save again.
                if(gfence.type.equals("P") && gfence.bill == null && !gfence.premium)
                {
                    toast(R.string.err_gfence_premium_unpaid);
                    return;
                }

                showProgress();
                gfence.title = subject.getText().toString();
                gfence.description = description.getText().toString();
                gfence.date = calendar.getTimeInMillis();
                // textListener rewrites any non-empty, non-numeric or out-of-range text to a value
                // in 1..999, and the empty check above rejects blank text, so this parse gets
                // digits.
                gfence.userCountMax = Integer.parseInt(maxMemberCount.getText().toString());
                // The checked notify button's tag "1" means notifications are on.
                gfence.notify = view.findViewById(noti.getCheckedRadioButtonId()).getTag().toString().equals("1");
                if(gfence.location == null) gfence.location = new Location("PELVADOR");
                gfence.location.setLatitude(markerOps.getPosition().latitude);
                gfence.location.setLongitude(markerOps.getPosition().longitude);
                gfence.placeName = markerOps.getTitle();
                gfence.contactInfo = contactInfo.getText().toString();

                SesData data = null;

                // An id above 0 means the record exists and is updated under FI; otherwise an add
                // request is sent.
                if (gfence.id > 0)
                {
                    data = new SesData(SesData.REQ_CODE_GFENCE_UPDATE);
                    data.putBodyVal("FI", gfence.id);
                }
                else
                {
                    data = new SesData(SesData.REQ_CODE_GFENCE_ADD);
                }

                data.putBodyVal("TT", gfence.title);
                data.putBodyVal("CT", gfence.description);
                // Sent in seconds, e.g. 1700000000123 ms becomes 1700000000.
                data.putBodyVal("ST", gfence.date / 1000);
                data.putBodyVal("PL", gfence.userCountMax);
                data.putBodyVal("EA", gfence.notify?1:0);
                data.putBodyVal("LA", gfence.location.getLatitude());
                data.putBodyVal("LO", gfence.location.getLongitude());
                data.putBodyVal("AR", gfence.placeName);
                data.putBodyVal("FT", gfence.type);
                // Premium requests also carry contact info and photo names. Purchase data and
                // signature are added only when a purchase is attached.
                if(gfence.type.equals("P"))
                {
                    data.putBodyVal("ET", gfence.contactInfo);
                    data.putBodyArray("BL", gfence.photos);
                    if(gfence.bill != null)
                    {
                        data.putBodyVal("RD", gfence.bill.getOriginalJson());
                        data.putBodyVal("ED", gfence.bill.getSignature());
                    }
                }

                data.setHandler(handler);

                log(".save : "+data);

                TomsManager.sendData(data);
                // Set as soon as the request is sent, before any reply, so leaving no longer
                // prompts.
                saved = true;
            }
        }
        catch (Exception e)
        {
            log(".save : ", e);
            toast("Failed to save.");
        }
    }


    /**
     * Attaching the purchase lets the unpaid premium check in save pass.
     */
    public void bought(Purchase bill)
    {
        gfence.bill = bill;
        save();
    }


    /**
     * Non-premium types save directly. Type "P" with no new pictures saves only if photos already
     * exist. Otherwise the picked slots are uploaded off the main thread, and the
     * RES_CODE_PHOTO_UPLOAD reply reaches handler.
     */
    private void uploadPhotos()
    {
        log(".uploadPhotos : "+gfence.type);
        if(gfence.type.equals("P"))
        {
            if(photoUris[0] == null && photoUris[1] == null && photoUris[2] == null)
            {
                if(gfence.photos.size() < 1)
                {
                    toast(R.string.err_gfence_premium_no_photo);
                }
                else
                {
                    save();
                }
            }
            else
            {
                showProgress();
                new Thread(new ImageManager.BannerUploader(context, photoUris, handler)).start();
            }
        }
        else
        {
            save();
        }
    }


    //region * * * DatePickerDialog * * *

    private class OnDateSetListener implements DatePickerDialog.OnDateSetListener
    {
        /**
         * One-shot guard: each listener acts on its first call only. setDatePicker creates new
         * listeners, so every rebuilt dialog gets a fresh flag.
         */
        boolean flag = true;
        @Override public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
        {
            log(".onDateSet : "+flag+" : ");

            if(flag)
            {
                flag = false;
                // Sets only year, month and day; the time of day is set next by the time dialog.
                calendar2.set(year, monthOfYear, dayOfMonth);
                timePickerDialog.show();
            }
        }
    }

    private class OnTimeSetListener implements TimePickerDialog.OnTimeSetListener
    {
        boolean flag = true;
        @Override public void onTimeSet(TimePicker view, int hourOfDay, int minute)
        {
            log(".onTimeSet : "+flag);

            if(flag)
            {
                flag = false;
                // Valid times run from now to one month ahead. For example, if it is June 10 at
                // 12:00, June 9 and July 11 are both rejected.
                calendar2.set(calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
                Calendar maxTime = Calendar.getInstance();
                maxTime.add(Calendar.MONTH, 1);
                Calendar currentTime = Calendar.getInstance();

                if(currentTime.after(calendar2) || calendar2.after(maxTime))
                {
                    log(".onTimeSet : invalid");
                    toast(R.string.err_gfence_date);

                    // On an invalid time, calendar keeps its committed value and the pickers
                    // reopen from the current time.
                    calendar2 = Calendar.getInstance();
                    setDatePicker();
                    datePickerDialog.show();
                }
                else
                {
                    // Commits the valid choice and rebuilds the dialogs so their one-shot flags
                    // are fresh for the next pick.
                    calendar.setTime(calendar2.getTime());
                    setDatePicker();
                    date.setText(TomsUtil.formatTime(TomsUtil.getString(R.string.gfence_date), calendar.getTimeInMillis()));
                }
            }
        }
    }

    /**
     * Canceling either dialog returns calendar2 to the committed time and rebuilds both dialogs,
     * so the next opening starts from the committed value.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
        @Override public void onCancel(DialogInterface dialog)
        {
            log(".onCancel");
            if(datePickerDialog != null) datePickerDialog.dismiss();
            if(timePickerDialog != null) timePickerDialog.dismiss();
            calendar2.setTime(calendar.getTime());
            setDatePicker();
        }
    };

    /**
     * Each call creates new dialogs and listeners from calendar2. calendar2 is created from
     * calendar only on the first call, and later calls keep its value.
     */
    private void setDatePicker()
    {
        log(".setDatePicker");
        if(calendar2 == null)
        {
            calendar2 = Calendar.getInstance();
            calendar2.setTime(calendar.getTime());
        }

        datePickerDialog = new DatePickerDialog(activity, new OnDateSetListener(), calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH));
        timePickerDialog = new TimePickerDialog(activity, new OnTimeSetListener(), calendar2.get(Calendar.HOUR_OF_DAY), calendar2.get(Calendar.MINUTE), true);
        datePickerDialog.setOnCancelListener(cancelListener);
        timePickerDialog.setOnCancelListener(cancelListener);
    }

    //endregion * * * DatePickerDialog * * *


    private void showPhotoPicker()
    {
        activity.setPasscodeLock(false);
        // The returned Uri is kept for results whose intent has no data Uri.
        photoUri = ImageManager.showPhotoPicker(this, "gfence_");
    }

    /**
     * Type "P" shows photos and contact instead of the premium description. A saved premium record
     * hides the type choice and the second description and shows the premium item.
     */
    private void toggleDisplay()
    {
        if(gfence.type.equals("P"))
        {
            premiumDescription.setVisibility(View.GONE);
            photos.setVisibility(View.VISIBLE);
            contactInfo.setVisibility(View.VISIBLE);
        }
        else
        {
            premiumDescription.setVisibility(View.VISIBLE);
            photos.setVisibility(View.GONE);
            contactInfo.setVisibility(View.GONE);
        }

        type.setVisibility(gfence.premium?View.GONE:View.VISIBLE);
        // The second description is shown only for type "P" that is not yet premium, i.e. while
        // payment is still due.
        premiumDescription2.setVisibility(!gfence.type.equals("P") || gfence.premium?View.GONE:View.VISIBLE);
        premiumItem.setVisibility(gfence.premium?View.VISIBLE:View.GONE);
    }

    private void goPlaceSearch()
    {
        // Only premium accounts reach the place search. Others get an alert whose OK opens the
        // billing items.
        if (TomsManager.premium())
        {
            String[] perm = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
            goFragment(GFencePlaceSearch.class);
        }
        else
        {
            alertMap.show();
        }
    }


    private View.OnClickListener click2 = new View.OnClickListener()
    {
        @Override public void onClick(View v)
        {
            int id = v.getId();

            switch(id)
            {
                case R.id.alert_ok:
                    // Leaving without saving clears the list's refresh flag. Setting saved then
                    // lets finish() close instead of showing this alert again.
                    if(!saved)    GFenceList.refreshFlag = false;
                    saved = true;
                    finish();
                    break;
            }
        }
    };

    private View.OnClickListener click3 = new View.OnClickListener()
    {
        @Override public void onClick(View v)
        {
            int id = v.getId();

            switch(id)
            {
                case R.id.alert_ok:
                    // Opens the billing item list and closes the map alert.
                    goFragment(BillingItems.class);
                    alertMap.dismiss();
            }
        }
    };

    private View.OnClickListener click = new View.OnClickListener()
    {
        @Override public void onClick(View v)
        {
            log(".onClick");
            int id = v.getId();

            // Save, date and place buttons are told apart by id. The photo check below is separate
            // because photo slots are recognized by their parent layout.
            if(id == R.id.h_gfence_save)
            {
                uploadPhotos();
            }
            else if (id == R.id.date)
            {
                // Prevents opening a second picker while one is already showing.
                if(datePickerDialog.isShowing() || timePickerDialog.isShowing()) return;

                datePickerDialog.show();
            }
            else if (id == R.id.place)
            {
                goPlaceSearch();
            }

            if(((View)v.getParent()).getId() == R.id.gfence_premium_photos)
            {
                // Maps the clicked child to its slot so onActivityResult stores the picture in the
                // right place.
                if(photos.getChildAt(0).equals(v)) photoIndex = 0;
                else if(photos.getChildAt(1).equals(v)) photoIndex = 1;
                else if(photos.getChildAt(2).equals(v)) photoIndex = 2;
                showPhotoPicker();
            }
        }
    };

    private TextWatcher textListener = new TextWatcher()
    {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }

        // Clamps the member count to 1..999. For example, "1500" becomes 999, "0" becomes 1 and
        // "abc" becomes 10. Empty text is left alone so the user can retype.
        @Override public void afterTextChanged(Editable s)
        {
            int n;
            try
            {
                n = Integer.parseInt(s.toString());

                if(n < 1)
                {
                    n = 1;
                }
                else if(n > 999)
                {
                    n = 999;
                }
                else
                {
                    // In-range values return here. This also ends the recursion, because setText
                    // and append below call this watcher again with empty and then in-range text.
                    return;
                }
            }
            catch(Exception ex)
            {
                if(TomsUtil.isNullOrEmpty(s))
                {
                    return;
                }
                n = 10;
            }

            // Clearing and then appending leaves the cursor after the new number.
            maxMemberCount.setText("");
            maxMemberCount.append(Integer.toString(n));

            toast(R.string.err_gfence_member_count);
        }
    };

    private RadioGroup.OnCheckedChangeListener check = new RadioGroup.OnCheckedChangeListener()
    {
        @Override public void onCheckedChanged(RadioGroup group, int checkedId)
        {
            RadioButton radio = (RadioButton)group.findViewById(checkedId);
            // The button's tag gives the type code, e.g. "P" for premium, which toggleDisplay and
            // save both read.
            gfence.type = radio.getTag().toString();
            toggleDisplay();
        }
    };


    private Handler handler = new Handler()
    {
        @Override public void handleMessage(Message msg)
        {
            log(".handler : " + msg);
            // Every reply closes the progress indicator before it is processed.
            dismissProgress();

            try
            {
                switch(msg.what)
                {
                    case SesData.RES_CODE_GFENCE_ADD:
                    case SesData.RES_CODE_GFENCE_UPDATE:
                        SesData sdo = (SesData)msg.obj;
                        // A result code of 0 means success; any other code is shown through
                        // toastError.
                        if(sdo.getRT() == 0)
                        {
                            GFenceList.refreshFlag = true;
                            // After a successful save, type "P" counts as premium. A later upload
                            // then saves directly instead of asking for billing.
                            gfence.premium = gfence.type.equals("P");

                            // When editing from the info screen, this screen closes and the info
                            // screen gets the updated record. Otherwise the info screen for the
                            // new FI opens.
                            if(parent instanceof GFenceInfo)
                            {
                                finish();
                                ((GFenceInfo)parent).update(gfence);
                            }
                            else if(sdo.has("FI"))
                            {
                                Bundle data = new Bundle();
                                data.putLong("id", sdo.getBodyLong("FI"));
                                parent.goFragment(GFenceInfo.class, data);
                            }
                        }
                        else
                        {
                            TomsUtil.toastError(context, sdo.getRT());
                        }
                        break;

                    case SesData.RES_CODE_GFENCE:
                        sdo = (SesData)msg.obj;
                        if(sdo.getRT() == 0)
                        {
                            JSONObject data = sdo.getBody();
                            // Fills gfence from the reply body before setInfo copies it into the
                            // form.
                            gfence.fromData(data);
                            setInfo();
                        }
                        break;

                    case ImageManager.RES_CODE_PHOTO_UPLOAD:
                        JSONObject res = (JSONObject)msg.obj;

                        // A reply without FILES counts as a failed upload; any error text supplied
                        // is shown.
                        if(res == null || !res.has("FILES"))
                        {
                            if (msg.getData().containsKey("ERROR"))
                                toast(msg.getData().getString("ERROR"));
                        }
                        else
                        {
                            JSONArray files = res.getJSONArray("FILES");
                            // Lists the slots that had pictures, e.g. slots 0 and 2 give [0, 2],
                            // so files a and b go to photos[0] and photos[2].
                            ArrayList<Integer> uploadIndex = new ArrayList<Integer>();
                            for(int i=0; i<3; i++)
                                if(photoUris[i] != null)
                                    uploadIndex.add(i);

                            // Pads the list to three entries so set() can write to any slot index.
                            while(gfence.photos.size() < 3)
                                gfence.photos.add("");

                            // Uploaded files come back in the order of the selected slots
                            for(int i=0; i<files.length(); i++)
                                gfence.photos.set(uploadIndex.get(i), files.getString(i));

                            // New or not-yet-premium records go to billing, and the purchase comes
                            // back through bought(). Paid premium records save directly.
                            if(gfence.id < 1 || !gfence.premium)
                                goFragment(BillingGFence.class);
                            else
                                save();
                        }
                        break;
                }
            }
            catch(Exception ex)
            {
                // Any parse or cast error in a reply is only logged; the progress indicator is
                // already closed.
                log(".handler : ", ex);
            }
        }
    };

}
