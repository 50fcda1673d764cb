/*
 * Adds meeting-request handling and analytics reporting to the base email viewer. makeView builds
 * the message view, starts an asynchronous check of calendar sync into a static flag, keeps the
 * message's meeting data only when it is an actionable request, and then invalidates the options
 * menu. onPrepareSupportOptionsMenu shows the meeting buttons only when sync is on, a meeting is
 * held and the message is not remote. A chosen button becomes an action code: a cancellation
 * updates the calendar and deletes the email at once, while a reply first builds a response draft,
 * opens it in the editor, and then updates the calendar and deletes.
 */
package com.pelvitec.Z7.app.email;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.InHandlerServiceCallback;
import com.pelvitec.Z7.api.ServiceCallback;
import com.pelvitec.Z7.api.pim.MeetingRequest;
import com.pelvitec.Z7.api.pim.PIMServiceState;
import com.pelvitec.Z7.common.pim.MeetingRequestData;
import com.pelvitec.Z7.shared.Z7Logger;
import com.ubikod.capptain.android.sdk.CapptainAgent;

import java.util.Date;

public class EmailViewer extends EmailViewerBase {

    /**
     * Static, so every viewer instance shares it; it is written only by the isCalendarSynced
     * callback and starts false, so meeting buttons stay hidden until a sync-state result arrives.
     */
    protected static boolean mIsCalendarSynced;

    /**
     * Set by makeView; null when the message is not a meeting request or is itself a response,
     * which keeps the meeting buttons hidden.
     */
    private MeetingRequestData mMeeting;

    private View view;

    /**
     * Menu ids shown for a live request; they map to action codes 3, 5 and 4 in
     * onMenuItemSelected.
     */
    private static final int[] MEETING_UPDATE_ACTIONS = { R.id.accept_meeting, R.id.tentative_meeting,
            R.id.decline_meeting };

    /**
     * The only menu id shown when the request's status is the cancelled code.
     */
    private static final int[] MEETING_CANCEL_ACTIONS = { R.id.remove_meeting };

    /**
     * Code 6 skips the response draft and goes straight to the calendar update and deletion; codes
     * 3, 4 and 5 first create a response.
     */
    private void handleMeetingRequestAction(final int action) {
        if (isMeetingCancelled(action)) {
            updateCalendarAndDeleteMeetingRequest(action);
        } else {
            createMeetingResponse(action);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    // Analytics calls run only on API 10 and above, and any exception is logged so an analytics
    // failure cannot break the lifecycle callback.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
        try {
            CapptainAgent.getInstance(this).startActivity(this, "Read", null);
        } catch (Exception e) {
            Z7Logger.w("capptain-test", "capptain failed", e);
        }}
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
        try {
            // Closes the session opened in onResume.
            CapptainAgent.getInstance(this).endActivity();
        } catch (Exception e) {
            Z7Logger.w("capptain-test", "capptain failed", e);
        }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            try {
                // Sent from onStart, so the event fires each time the viewer becomes visible, not
                // only on creation.
                CapptainAgent.getInstance(this).sendEvent("read_email", null);
            } catch (Exception e) {
                Z7Logger.w("capptain-test", "capptain failed", e);
            }
        }
    }

    @Override
    protected void onDestroy() {
    super.onDestroy();
    }

    private void createMeetingResponse(final int action) {
        String prefix = "";
        Resources resources = getResources();
        // 3 = accept, 4 = decline, 5 = tentative
        switch (action) {
            case 3:
                prefix = resources.getString(R.string.email_accept_subject_prefix);
                break;
            case 4:
                prefix = resources.getString(R.string.email_decline_subject_prefix);
                break;
            case 5:
                prefix = resources.getString(R.string.email_tentative_subject_prefix);
                break;
        }
        // For example, subject "Lunch" on an accept gives the accept prefix, a space, then
        // "Lunch". An empty subject leaves the bare prefix, and an action outside 3 to 5 leaves an
        // empty string.
        String subject = m_data.getSubject();
        if (!TextUtils.isEmpty(subject)) {
            prefix += " " + subject;
        }

        // The response is built asynchronously and its callback runs on mHandler's looper. A null
        // Uri does nothing, so the request email and the calendar stay untouched; only a real Uri
        // opens the editor and then updates the calendar and deletes the email.
        getPimService().createMeetingResponse(m_item, action, prefix,
                new InHandlerServiceCallback<Uri>(mHandler.getLooper(), new ServiceCallback<Uri>() {

                    @Override
                    public void onComplete(Uri result) {
                        if (result != null) {
                            launchEditor(result);
                            updateCalendarAndDeleteMeetingRequest(action);
                        }
                    }
                }));
    }

    /**
     * Opens the response draft for editing, tagged with the message's account and flagged as a
     * meeting response.
     */
    private void launchEditor(Uri responseId) {
        Intent i = new Intent(Intent.ACTION_EDIT);
        i.setClass(this, EmailEditor.class);
        i.setData(responseId);
        i.putExtra("account_id", m_data.getAccountId());
        i.putExtra("meeting_response", true);
        startActivity(i);
    }

    /**
     * Any other code skips the calendar call but the current email is still marked as moved and
     * deleted.
     */
    private void updateCalendarAndDeleteMeetingRequest(final int action) {
        // 3 = accept, 4 = decline, 5 = tentative, 6 = cancel
        switch (action) {
            case 3:
                getMeetingRequest().accept();
                break;
            case 4:
                getMeetingRequest().decline();
                break;
            case 5:
                getMeetingRequest().tentative();
                break;
            case 6:
                getMeetingRequest().cancel();
                break;
        }
        setEmailMovingToResult();
        deleteCurrent();
    }

    /**
     * Looked up again on each call from the current item's id and folder, not cached.
     */
    private MeetingRequest getMeetingRequest() {
        return getPimService().getMeetingRequest(m_item.getId(), m_item.getFolder());
    }

    @Override
    public View makeView() {
        View v = super.makeView();
        setView(v);
        // Only starts the query; the flag may change after the menu invalidation below, and the
        // menu uses whatever value it holds at that moment.
        isCalendarSynced();
        mMeeting = createMeetingInfo(v);
        // Forces the menu to be prepared again so it reflects the new mMeeting.
        invalidateOptionsMenu();
        return v;
    }

    private void setView(View v) {
        view = v;
    }

    private View getView() {
        return view;
    }

    private MeetingRequestData createMeetingInfo(View v) {
        MeetingRequestData meeting = m_data.getMeetingRequest();
        // Hiding both rows first means a message without a meeting never shows where/when details.
        hideAppointmentWhereAndWhen(v);
        // A cancelled request (status 6) is not a response, so it is kept and later gets the
        // remove button.
        if (meeting == null || !m_data.isMeetingRequest() || isMeetingResponse(meeting)) {
            meeting = null;
        } else {
            inflateMeetingInfo(v, meeting);
        }
        return meeting;
    }

    private void inflateMeetingInfo(View v, MeetingRequestData meeting) {
        ViewStub viewStub = (ViewStub) (v.findViewById(R.id.stub_meeting_info));
        // After inflating, the stub leaves the view hierarchy, so later lookups return null and it
        // is not inflated twice.
        if (viewStub != null) {
            viewStub.inflate();
        }
        setAppointmentWhereAndWhen(v, meeting);
    }

    private void isCalendarSynced() {
        getPimService().getServiceStates(
                new InHandlerServiceCallback<PIMServiceState>(mHandler.getLooper(), new ServiceCallback<PIMServiceState>() {
                    @Override
                    public void onComplete(PIMServiceState result) {
                        // Sync counts as on only when it is both available and enabled.
                        if (result.isCalendarSyncAvailable() && result.isCalendarSyncEnabled()) {
                            mIsCalendarSynced = true;
                        } else {
                            mIsCalendarSynced = false;
                        }
                    }
                }));
    }

    private void showMeetingActionButtons(Menu menu, View v, MeetingRequestData meeting) {
        int allowedActions[] = isMeetingCancelled(meeting)
                ? MEETING_CANCEL_ACTIONS
                : MEETING_UPDATE_ACTIONS;
        for (int i = 0; i < allowedActions.length; i++) {
            MenuItem mi = menu.findItem(allowedActions[i]);
            mi.setEnabled(true);
            mi.setVisible(true);
        }
    }

    private void hideAppointmentWhereAndWhen(View v) {
        View when = v.findViewById(R.id.when_layout);
        if (when != null) {
            when.setVisibility(View.GONE);
        }
        View where = v.findViewById(R.id.where_layout);
        if (where != null) {
            where.setVisibility(View.GONE);
        }
    }

    private void setAppointmentWhereAndWhen(View v, MeetingRequestData appointment) {
        ((TextView) (v.findViewById(R.id.where))).setText(appointment.getLocation());
        v.findViewById(R.id.where_layout).setVisibility(View.VISIBLE);
        Date d = appointment.getStartTime();
        if (d != null) {
            ((TextView) (v.findViewById(R.id.when))).setText(formatDateTime(d));
            v.findViewById(R.id.when_layout).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onPrepareSupportOptionsMenu(Menu menu) {
        super.onPrepareSupportOptionsMenu(menu);
        if (mIsCalendarSynced && mMeeting != null && !isRemoteMessage) {
            showMeetingActionButtons(menu, getView(), mMeeting);
            menu.findItem(R.id.mail_reply_forward).setIcon(getResources().getDrawable(R.drawable.ic_menu_reply_calendar_selector));
        } else {
            menu.findItem(R.id.mail_reply_forward).setIcon(getResources().getDrawable(R.drawable.ic_menu_reply_forward_selector));
        }
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        super.onMenuItemSelected(featureId, item);
        // Tentative maps to 5 and decline to 4, the same codes the response and calendar switches
        // use.
        switch (item.getItemId()) {
            case R.id.accept_meeting: {
                handleMeetingRequestAction(3);
                break;
            }
            case R.id.tentative_meeting: {
                handleMeetingRequestAction(5);
                break;
            }
            case R.id.decline_meeting: {
                handleMeetingRequestAction(4);
                break;
            }
            case R.id.remove_meeting: {
                handleMeetingRequestAction(6);
                break;
            }
        }
        return true;
    }

    private boolean isMeetingCancelled(MeetingRequestData meeting) {
        return isMeetingCancelled(meeting.getStatus());
    }

    // 6 is the cancelled status
    private boolean isMeetingCancelled(int meetingStatus) {
        return meetingStatus == 6;
    }

    // 3, 4 and 5 are the accepted, declined and tentative response statuses
    private boolean isMeetingResponse(MeetingRequestData meeting) {
        // Status 6 returns false here, so cancelled requests stay actionable.
        int meetingStatus = meeting.getStatus();
        return meetingStatus == 3
                || meetingStatus == 4
                || meetingStatus == 5;

    }

}
