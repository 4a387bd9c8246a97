/*
 * Exercises AttendManagerActivity. The screen takes its manager key and type from the WebView's
 * cookies or, when there are none, from the cookie string saved in the App_info preferences. open
 * and openAndChoose are public helpers: they set a subcontract key cookie, start the screen and
 * wait until the stub backend's single project row is drawn. Cookies are removed after each test,
 * so the next one starts without a key.
 */
package com.evvinex.zhjs.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.evvinex.zhjs.AppLication;
import com.evvinex.zhjs.R;
import com.evvinex.zhjs.TestSupport;
import com.evvinex.zhjs.help.SharedPreferencesHelp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AttendManagerActivityTest
{
    @After
    public void clearCookies()
    {
        // keysAreFoundInTheStoredCookiesWhenTheWebViewHasNone needs the WebView to hold no cookie
        // for the server.
        CookieManager.getInstance().removeAllCookies(null);
    }

    /** Opens the manager as the page's link does, with the page's cookies, and waits for the projects. */
    public static AttendManagerActivity open()
    {
        // This key comes back as the key extra of the range screen, with type subcontract.
        CookieManager.getInstance().setCookie(AppLication.service_IP, "subcontract_key=sub-key-001");
        AttendManagerActivity activity = Robolectric.buildActivity(AttendManagerActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.manager_set_list);
        // The projects arrive in the background; the stub's store has one.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getChildCount() == 1);
        return activity;
    }

    /** Opens the manager and chooses its project from the row menu. */
    public static AttendManagerActivity openAndChoose()
    {
        AttendManagerActivity activity = open();
        // The row tap opens the menu, and its choose item selects this project.
        row(activity).findViewById(R.id.bgbgbg).performClick();
        activity.findViewById(R.id.choose_menu_this).performClick();
        return activity;
    }

    private static View row(AttendManagerActivity activity)
    {
        return ((ListView) activity.findViewById(R.id.manager_set_list)).getChildAt(0);
    }

    @Test
    public void projectChosenAndRemoteClockInSwitchedBothWays()
    {
        AttendManagerActivity activity = open();
        assertEquals("城西安置房一期", ((TextView) row(activity).findViewById(R.id.project_name)).getText().toString());

        // Person tab refuses before a project is chosen
        activity.findViewById(R.id.bottom_person).performClick();
        assertEquals("请先选择项目！", ShadowToast.getTextOfLatestToast());

        Button location = activity.findViewById(R.id.choose_menu_location);
        // Two rounds. Before each click, the location button's text names the action the click
        // will take; after it, the row's label must turn to this round's state. The second round
        // undoes the first, so the stub's store ends as it began.
        String[] expected = {"已开启远程打卡", "未开启远程打卡"};
        for (String state : expected)
        {
            row(activity).findViewById(R.id.bgbgbg).performClick();
            assertEquals(state.startsWith("已") ? "允许远程打卡" : "关闭远程打卡", location.getText().toString());
            location.performClick();
            // The setting is sent in the background, so the row label is polled.
            TestSupport.waitFor(() -> state.equals(((TextView) row(activity).findViewById(R.id.tv222)).getText().toString()));
            assertEquals("设置成功!", ShadowToast.getTextOfLatestToast());
        }
        // The row taps above set the project id and name even though the choose item was never
        // pressed.
        assertEquals("301", activity.projectId);
        assertEquals("城西安置房一期", activity.projectName);
    }

    @Test
    public void rangeMenuOpensTheRangeScreenForTheProject()
    {
        AttendManagerActivity activity = open();
        row(activity).findViewById(R.id.bgbgbg).performClick();
        activity.findViewById(R.id.choose_menu_range).performClick();
        // The range item starts SetAttendanceRangesActivity directly, passing the project id, the
        // key from the cookie and the type that goes with a subcontract key.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetAttendanceRangesActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("301", started.getStringExtra("projectId"));
        assertEquals("sub-key-001", started.getStringExtra("key"));
        assertEquals("subcontract", started.getStringExtra("type"));
    }

    @Test
    public void keysAreFoundInTheStoredCookiesWhenTheWebViewHasNone()
    {
        Context context = RuntimeEnvironment.getApplication();
        // The stored string is read like a Cookie header: contract_key gives type 1 and the key,
        // and project_depart_id gives proID.
        SharedPreferencesHelp.saveDataString(context, "App_info", "appCookies", "contract_key=con-key-001; project_depart_id=401");
        try
        {
            AttendManagerActivity activity = Robolectric.buildActivity(AttendManagerActivity.class).setup().get();
            assertEquals(1, activity.managerType);
            assertEquals("con-key-001", activity.managerKey);
            assertEquals("401", activity.proID);
        }
        finally
        {
            // Put back empty in finally, so later tests do not read this cookie even when an
            // assertion fails.
            SharedPreferencesHelp.saveDataString(context, "App_info", "appCookies", "");
        }
    }
}
