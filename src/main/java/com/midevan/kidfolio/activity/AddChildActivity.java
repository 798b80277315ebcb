/*
 * Screen that adds a new child or edits an existing one, choosing the mode by whether the static
 * sChild is null. startActivity sets sChild; onCreate wires the views and fills them from sChild
 * or from defaults; then clicks, the date and time pickers and the photo results update the name
 * box, mGender, mDOB and imageFilename. Save splits and checks the name, copies the form into a
 * Child, sends it through KidfolioApiProxy on a background task and, on success, sends an
 * add-child event and finishes with RESULT_OK.
 */
package com.midevan.kidfolio.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.midevan.community.activity.CommonLib;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.model.Child;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.util.AnalyticsUtils;
import com.midevan.community.util.BitmapUtils;
import com.midevan.community.util.EventManager;
import com.midevan.community.util.FileSystemUtils;
import com.midevan.community.util.Filename;
import com.midevan.community.util.HelpPopup;
import com.midevan.community.util.PhotoUtils;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;
import com.midevan.kidfolio.R;
import com.midevan.kidfolio.util.KidfolioApiProxy;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The activity for adding or editing a child.
 */
public class AddChildActivity extends BaseKidfolioActivity implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    /**
     * Ids passed to showDialog and matched in onCreateDialog.
     */
    private static final int DIALOG_DATE_PICKER = 1;
    private static final int DIALOG_TIME_PICKER = 2;

    // Activity result codes

    public static final int INTENT_REQUEST_CODE_ADD_CHILD   = 1;
    public static final int PHOTO_PICKED_WITH_DATA      = 3021;
    protected static final String PHOTO_TAKEN           = "photo_taken";
    /**
     * Analytics event names; eventId picks one by mode.
     */
    private static final String EVENTID_ADD = "Add Child";
    private static final String EVENTID_EDIT = "Edit Child";

    private TextView mBirthdayTextView;
    private TextView mBirthtimeTextView;
    /**
     * Birth date and time together; initializeViews sets it before any picker can open, and
     * onDateSet and onTimeSet then edit it field by field.
     */
    private Date mDOB;
    private EditText mBabyName;
    private Button mMaleButton;
    private Button mFemaleButton;
    /**
     * 0 is female and 1 is male, matching the buttons in onClick; setGender shows any other value
     * as male.
     */
    private int mGender;
    public static Bitmap photo = null;
    public static byte b[] = null;
    private ImageView mBabyFaceImageView;

    /**
     * Path of the 128x128 copy saved after a gallery pick or camera shot; it is copied into the
     * Child on save.
     */
    public  String imageFilename;
    public  Uri imageUri;

    /**
     * A null value means add mode and a non-null one means edit mode. Being static, it outlives
     * each activity instance and is reset by startActivity and when this screen finishes.
     */
    private static Child sChild = null;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticsUtils.logEvent(eventId(), (isModeAdd() ? "add_child" : "edit_child"));

        // Put it all together....
        setTheme(Utils.getCurrentTheme(this));
        // setTheme above runs before the layout is inflated here, so the views pick up the theme.
        ViewUtils.setContentViewWithGCRetry(this,R.layout.add_child_activity);
        // Bind up the user interface
        setListeners();
        // setListeners must come first, because initializeViews writes to the text views and
        // gender buttons that it looks up.
        initializeViews(isModeAdd());
    }

    private String eventId() {
        return (isModeAdd() ? EVENTID_ADD : EVENTID_EDIT);
    }

    /**
     * Prefixes the mode name: in edit mode, "Saved" gives "Edit Child Saved".
     */
    private String eventId(String aEventDescription) {
        return (isModeAdd() ? EVENTID_ADD : EVENTID_EDIT) + " " + aEventDescription;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        HelpPopup.show(this, R.id.RootView, R.layout.add_child_activity_help);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false when the activity is only being recreated, as on rotation, so edit
        // mode survives recreation and ends only when the screen closes for good.
        if (isFinishing()) sChild = null;
        ViewUtils.unbindDrawables(findViewById(R.id.RootView), true);
    }

    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_birthday:
                showDialog(DIALOG_DATE_PICKER);
                break;

            case R.id.addChildTimeTv:
                showDialog(DIALOG_TIME_PICKER);
                break;

            case R.id.bn_female:
                setGender(0);
                break;

            case R.id.bn_male:
                setGender(1);
                break;

            case R.id.bn_add_milestone:
                // The name is split at its last space. On failure the break leaves the screen open
                // behind an alert: a single word such as "Anna" splits into two empty strings and
                // is rejected.
                String[] names = getFirstLastNames(mBabyName.getText().toString());
                if ( ! validateNames(names) ) {
                    Utils.ThemeAlertDialog.show(this,
                            R.string.nameErrorTitle,
                            R.string.nameErrorBody);
                    break;
                }

                AnalyticsUtils.logEvent(eventId("Saved"), isModeAdd() ? "add_child_saved" : "edit_child_saved");

                if ( isModeAdd() ) {
                    requestToSaveChild(this);
                } else {
                    requestToEditChild(this);
                }
                break;

            case R.id.bn_cancel:
                AnalyticsUtils.logEvent(eventId("Cancelled"), isModeAdd() ? "add_child_cancelled" : "edit_child_cancelled");

                setResult(Activity.RESULT_CANCELED);
                finish();
                break;

            case R.id.ll_photo_frame:
            case R.id.iv_babyface:
                PhotoUtils.showPhotoGalleryOptionsDialog(this);
                break;

            default:
                break;
        }
    }

    /**
     * Copies the form into the given Child and returns the same object. In edit mode that object
     * is the static sChild, so it changes in place before the server has answered.
     */
    private Child getChildFromUI(Child aChild) {
        String[] names = getFirstLastNames(mBabyName.getText().toString());

        aChild.setFirstName(names[0]);
        aChild.setLastName(names[1]);
        aChild.setGender(mGender);
        aChild.setBirthDate(mDOB);
        aChild.setImageUri(imageUri);
        aChild.setImageFilename(imageFilename);

        return aChild;
    }

    private void requestToSaveChild(final Context aContext) {
        // The snapshot is taken here on the UI thread, so doInBackground never reads views.
        final Child child = getChildFromUI(new Child());

        new ApiAsyncTask(aContext, R.string.saving) {
            @Override
            protected ApiResponse doInBackground(Void... params) {
                return KidfolioApiProxy.RESTChild.create(getContext(), child);
            }

            @Override
            protected void onPostSuccess(Object aObject) {
                // Add and edit share this completion path; the activity closes only from here or
                // through Cancel.
                handleReceivedAddChildResponse(aContext);
            }
        }.execute();
    }

    private void requestToEditChild(final Context aContext) {
        final Child child = getChildFromUI(sChild);

        new ApiAsyncTask(aContext, R.string.saving) {
            @Override
            protected ApiResponse doInBackground(Void... params) {
                return KidfolioApiProxy.RESTChild.update(getContext(), child);
            }

            @Override
            protected void onPostSuccess(Object aObject) {
                handleReceivedAddChildResponse(aContext);
            }
        }.execute();
    }

    /**
     * Sends the add-child event in both modes, then sets RESULT_OK and closes the screen.
     */
    private void handleReceivedAddChildResponse(Context context) {
        EventManager.send(context, "EVENT_TYPE_AddChild");
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Picker months are 0-based like Calendar.MONTH, so they pass straight through. newDate keeps
     * the current time of day and is built before today, so picking today passes the check, while
     * picking tomorrow or later shows a toast and leaves mDOB unchanged.
     */
    public final void onDateSet(DatePicker view, int year, int monthOfYear,
            int dayOfMonth) {

        Calendar newDate = Calendar.getInstance();
        newDate.set(Calendar.YEAR,year);
        newDate.set(Calendar.MONTH, monthOfYear);
        newDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        Calendar today = Calendar.getInstance();
        today.setTime(new Date());
        if (newDate.after(today)) {
            Toast.makeText(this, R.string.invalid_birthday,
                    Toast.LENGTH_SHORT).show();

        } else {
            /* Make sure the date and time stays the same. */
            Calendar date = Calendar.getInstance();
            date.setTime(mDOB);
            date.set(Calendar.YEAR, year);
            date.set(Calendar.MONTH, monthOfYear);
            date.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateBirthDay(date.getTime());
        }
    }


    /**
     * Keeps the date of mDOB and replaces only hour and minute; seconds and milliseconds carry
     * over from mDOB.
     */
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(mDOB);
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);

        Date setDate = calendar.getTime();
        updateBirthDay(setDate);
    }

    /**
     * The Activity creates dialogs from showDialog once and then reuses them, so the initial
     * values here come from mDOB at the first opening only. Add mode starts from the current
     * moment instead of mDOB, and the time picker uses 24-hour format.
     */
    @Override
    protected final Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        if (id == DIALOG_DATE_PICKER) {
            Calendar cal = Calendar.getInstance();
            if ( ! isModeAdd() ) {
                cal.setTime(mDOB);
            }

            dialog = new DatePickerDialog(this, this,
                    cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH));
        } else if (id == DIALOG_TIME_PICKER) {
            Calendar cal = Calendar.getInstance();
            if ( ! isModeAdd() ) {
                cal.setTime(mDOB);
            }
            dialog = new TimePickerDialog(this, this,
                    cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE),
                    true);
        }

        return dialog;
    }

    /**
     * Every change to the birth date goes through here, so both labels and mDOB stay in step; the
     * date uses the locale's default style and the time its short style.
     */
    private void updateBirthDay(Date date) {
        mBirthdayTextView.setText(DateFormat.getDateInstance().format(date));

        mBirthtimeTextView.setText(DateFormat.getTimeInstance(
                DateFormat.SHORT).format(date));

        mDOB = date;
    }

    /**
     * Looks up views into fields and routes their clicks to onClick; it must run after
     * setContentView.
     */
    private void setListeners() {
        mBirthdayTextView = (TextView) findViewById(R.id.tv_birthday);
        mBirthdayTextView.setOnClickListener(this);

        mBirthtimeTextView = (TextView) findViewById(R.id.addChildTimeTv);
        mBirthtimeTextView.setOnClickListener(this);

        mBabyName = (EditText) findViewById(R.id.ed_baby_name);

        Button save = (Button) findViewById(R.id.bn_add_milestone);
        save.setOnClickListener(this);

        Button cancel = (Button) findViewById(R.id.bn_cancel);
        cancel.setOnClickListener(this);

        mFemaleButton = (Button) findViewById(R.id.bn_female);
        mFemaleButton
                .setOnClickListener(this);

        mMaleButton = (Button) findViewById(R.id.bn_male);
        mMaleButton.setOnClickListener(this);

        mBabyFaceImageView = (ImageView) findViewById(R.id.iv_babyface);
        mBabyFaceImageView.setOnClickListener(this);
    }

    /**
     * Add mode defaults to female and the current moment; edit mode copies gender, name, birth
     * date and thumbnail from sChild.
     */
    private void initializeViews(boolean isModeAdd) {
        if ( isModeAdd ) {
            setTitleBar(getString(R.string.add_child));
            setSaveButton(getString(R.string.add_birth_milestone));
            setGender(0);
            updateBirthDay(new Date());
        } else {
            setTitleBar(getString(R.string.edit_child));
            setSaveButton(getString(R.string.save));
            setGender(sChild.getGender());
            setName(sChild.getFirstName(), sChild.getLastName());
            updateBirthDay(sChild.getBirthDate());
            setImage(sChild.getThumbUrl());
        }
    }

    private void setSaveButton(final String text) {
        final Button saveButton = (Button) findViewById(R.id.bn_add_milestone);
        saveButton.setText(text);
    }

    private void setTitleBar(final String text) {
        final TextView titleView = (TextView) findViewById(R.id.addChildTitleBarTextView);
        titleView.setText(text);
    }

    /**
     * A null or empty URL leaves the layout's default image.
     */
    private void setImage(String thumbUrl) {
        if ( thumbUrl != null && thumbUrl.length() != 0 ) {
            CommonLib.ImageViewUtils.setViewImage(this, mBabyFaceImageView, thumbUrl);
        }
    }

    /**
     * Joined with a single space so that getFirstLastNames splits it back at the last space.
     */
    private void setName(String firstName, String lastName) {
        mBabyName.setText(firstName + ' ' + lastName);
    }

    /**
     * Highlights the chosen button in light brown and clears the other to color 0, which is
     * transparent.
     */
    private void setGender(int gender) {
        mGender = gender;
        if (gender == 0) {
            mFemaleButton.setBackgroundColor(this.getResources().getColor(R.color.light_brown));
            mMaleButton.setBackgroundColor(0);
        } else {
            mFemaleButton.setBackgroundColor(0);
            mMaleButton.setBackgroundColor(this.getResources().getColor(R.color.light_brown));
        }
    }

    /**
     * Both parts need at least two characters: "Jo Li" passes, while "J Smith" fails on the first
     * part.
     */
    private boolean validateNames(String[] names) {
        for ( int i = 0; i < 2; i++ ) {
            if ( names[i] == null || names[i].length() < 2 ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Trims, then splits at the last space, so everything before it is the first name: "Mary Ann
     * Smith" gives "Mary Ann" and "Smith", and extra inner spaces are trimmed off. With no space
     * both parts stay empty, which validateNames rejects.
     */
    private String[] getFirstLastNames( String string ) {
        String[] names = new String[] { "", "" };

        string = string.trim();
        int space = string.lastIndexOf(" ");
        if ( space >= 0 ) {
            names[0] = string.substring(0, space);
            names[0] = names[0].trim();
            names[1] = string.substring(space);
            names[1] = names[1].trim();
        }

        return names;
    }

    /**
     * Handles the two photo sources. Both scale and rotate the image to 128x128, save it under a
     * new rotated-image filename and show it. If that fails, imageFilename goes back to its
     * earlier value, so a failed pick keeps the previous photo choice.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A gallery result needs both an Intent and a data URI.
        if (requestCode == PhotoUtils.PICK_PHOTO_ACTIVITY_RESULT
                && data != null) {
            if (resultCode != RESULT_CANCELED) {
                Uri selectedImageUri = data.getData();
                if ( selectedImageUri != null ) {
                    try {
                        // The picked URI is resolved to a file path, and the work continues in the
                        // callback. Errors inside the callback and errors from this lookup call
                        // are caught separately but shown as the same alert.
                        FileSystemUtils.MediaStoreHelper.fetchFilenameAndPerform(
                                this,
                                selectedImageUri,
                                new FileSystemUtils.MediaStoreHelper.OnFetchedFilename() {

                                    @Override
                                    public void onFetchedFilename(final String imageFilename) {
                                        final String previousFilename = AddChildActivity.this.imageFilename;
                                        try {
                                            final Bitmap photo = BitmapUtils
                                                    .getScaledRotatedBitmap(
                                                            AddChildActivity.this,
                                                            imageFilename,
                                                            128,
                                                            128);
                                            // TODO: Could probably reuse same filename over and over
                                            AddChildActivity.this.imageFilename = Filename.getRotatedImageFilename();
                                            FileSystemUtils.saveBitmapToFile(photo, AddChildActivity.this.imageFilename);
                                            mBabyFaceImageView.setImageDrawable(new BitmapDrawable(photo));
                                        } catch ( final Throwable e ) {
                                            AddChildActivity.this.imageFilename = previousFilename;
                                            Utils.ThemeAlertDialog.showError(AddChildActivity.this,
                                                    R.string.error_loading_image_description);
                                        }
                                    }

                                });

                    } catch ( final Throwable t ) {
                        Utils.ThemeAlertDialog.showError(this,
                                R.string.error_loading_image_description);
                    }
                }
            }

        } else if (requestCode == PhotoUtils.USE_CAMERA_ACTIVITY_RESULT) {
            // The image is read from the path Filename gives for captures, not from the Intent,
            // and only IOException is caught in this branch.
            if (resultCode != RESULT_CANCELED) {
                final String previousFilename = imageFilename;
                try {
                    // Use filename previously saved instead of data; these could be stored at super class level
                    imageFilename = Filename.getCaptureImageFilename();
                    final Bitmap photo = BitmapUtils.getScaledRotatedBitmap(this,
                            imageFilename,
                            128,
                            128);
                    // TODO: Could probably reuse same filename over and over
                    imageFilename = Filename.getRotatedImageFilename();
                    FileSystemUtils.saveBitmapToFile(photo, imageFilename);
                    mBabyFaceImageView.setImageDrawable(new BitmapDrawable(photo));
                } catch ( final IOException e ) {
                    imageFilename = previousFilename;
                    Utils.ThemeAlertDialog.showError(this,
                            R.string.error_loading_image_description);
                }
            }
        }
    }

    public static void startActivity(Context aContext) {
        startActivity(aContext, null);
    }

    /**
     * The mode travels in the static sChild, not in the Intent, so it must be set before the
     * launch; passing null opens add mode.
     */
    public static void startActivity(Context aContext, Child aChild) {
        sChild = aChild;
        Intent intent = new Intent(aContext, AddChildActivity.class);
        aContext.startActivity(intent);
    }

    private boolean isModeAdd() {
        return null == sChild;
    }
}
