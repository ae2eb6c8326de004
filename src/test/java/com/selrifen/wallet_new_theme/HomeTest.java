/*
 * Robolectric UI tests for the wallet's home dashboard and the screens reached from it or from
 * login: side drawer, notifications, settings, voice commands, locations map, promotions, FAQ,
 * contact and about pages, merchant directory, and the promo video. Each test changes the fake
 * bank data in `server` first when it needs a special case, then logs in or opens login through
 * `WalletTestBase`, then drives views and checks started intents, stored preferences or server
 * records. Screens are not launched by the framework here: a test reads the intent a screen
 * started with `next` or `shadowOf(...).getNextStartedActivity()`, then builds or resumes the
 * target itself. Lists and grids are read by binding their rows through the adapter or by
 * scrolling a `RecyclerView`, because under Robolectric only laid-out rows exist. The private
 * helpers at the end hold that view plumbing, the fake speech recogniser, and the notification
 * seeding shared by several tests.
 */
package com.selrifen.wallet_new_theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapTaps;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.selrifen.wallet_new_theme.custom.DialogNotification;
import com.selrifen.wallet_new_theme.custom.MerchantViewDialog;
import com.selrifen.wallet_new_theme.views.AboutUsActivity;
import com.selrifen.wallet_new_theme.views.AddFundingSourceActivity;
import com.selrifen.wallet_new_theme.views.AgentTopupActivity;
import com.selrifen.wallet_new_theme.views.AgentWithdrawalActivity;
import com.selrifen.wallet_new_theme.views.BalanceActivity;
import com.selrifen.wallet_new_theme.views.BillPaymentCategoryActivity;
import com.selrifen.wallet_new_theme.views.ContactUsActivity;
import com.selrifen.wallet_new_theme.views.CreditCardActivity;
import com.selrifen.wallet_new_theme.views.FAQActivity;
import com.selrifen.wallet_new_theme.views.GiftCardMechantCategoryActivity;
import com.selrifen.wallet_new_theme.views.HistoryActivity;
import com.selrifen.wallet_new_theme.views.HomeActivity;
import com.selrifen.wallet_new_theme.views.HowToVideosFragment;
import com.selrifen.wallet_new_theme.views.ImagePickerActivity;
import com.selrifen.wallet_new_theme.views.LocationActivity;
import com.selrifen.wallet_new_theme.views.LoginActivity;
import com.selrifen.wallet_new_theme.views.MerchantActivity;
import com.selrifen.wallet_new_theme.views.MerchantCategoryActivity;
import com.selrifen.wallet_new_theme.views.NotificationActivity;
import com.selrifen.wallet_new_theme.views.PasswordChangeActivity;
import com.selrifen.wallet_new_theme.views.PromotionActivity;
import com.selrifen.wallet_new_theme.views.PromotionCategoryActivity;
import com.selrifen.wallet_new_theme.views.SettingsActivity;
import com.selrifen.wallet_new_theme.views.SettingsNotificationActivity;
import com.selrifen.wallet_new_theme.views.SettingsProfileActivity;
import com.selrifen.wallet_new_theme.views.SettingsSpecialEffectActivity;
import com.selrifen.wallet_new_theme.views.SettingsTimeOutActivity;
import com.selrifen.wallet_new_theme.views.SpeechInstruction;
import com.selrifen.wallet_new_theme.views.TransferGridActivity;
import com.selrifen.wallet_new_theme.views.TransferGridAgentActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.config.SessionTimer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends WalletTestBase {

    // ---- home dashboard --------------------------------------------------------------------------

    @Test
    public void homeShowsGreetingBalanceTilesAndUnreadBadge() throws Exception {
        // The default customer, whose fake account the dashboard assertions below are built
        // around.
        HomeActivity home = loginAs("0771234567", "123456");
        TextView balance = home.findViewById(R.id.lblBalance);
        // The balance arrives asynchronously, so the test waits for non-empty text before
        // comparing the formatted amount.
        waitFor("the balance", () -> balance.getText().length() > 0);
        assertEquals("15,000.00", balance.getText().toString());
        assertEquals("LKR", text(home, R.id.lblCurrency));
        String greeting = text(home, R.id.lblGreeting);
        // The greeting depends on the device clock, so either of the two wordings is accepted
        // rather than pinning a time of day.
        assertTrue(greeting, greeting.equals("Good morning") || greeting.equals("Good day"));
        // The unread badge also fills in asynchronously; it shows only once the unread count has
        // been fetched.
        waitFor("the unread badge", () -> home.findViewById(R.id.hotlist_hot).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, home.findViewById(R.id.btnInfor).getVisibility());

        // Each `opens` call taps one tile and consumes the one intent it started, so the order of
        // these checks does not matter.
        assertEquals(BalanceActivity.class, opens(home, "Balance"));
        assertEquals(TransferGridActivity.class, opens(home, "Transfer"));
        assertEquals(BillPaymentCategoryActivity.class, opens(home, "Bill payment"));
        assertEquals(GiftCardMechantCategoryActivity.class, opens(home, "Gift cards"));
        assertEquals(CreditCardActivity.class, opens(home, "Credit cards"));
        // The funding-source tile title comes from a string resource rather than a literal, so the
        // lookup stays correct if the text is reworded.
        assertEquals(AddFundingSourceActivity.class, opens(home, home.getString(R.string.funding_source)));
        assertEquals(HistoryActivity.class, opens(home, "History"));
        assertEquals(FAQActivity.class, opens(home, "FAQ"));
        assertEquals(SettingsActivity.class, opens(home, "Settings"));
        assertEquals(ContactUsActivity.class, opens(home, "Contact us"));
    }

    @Test
    public void walletLimitButtonIsHiddenWhenTheBankSetsNoLimit() throws Exception {
        // A null `WalletLimit` setting on the server is the case under test; the info button is
        // expected to be `GONE`, not merely invisible.
        server.find("appSettings", "key", "WalletLimit").put("value", JSONObject.NULL);
        HomeActivity home = loginAs("0771234567", "123456");
        assertEquals(View.GONE, home.findViewById(R.id.btnInfor).getVisibility());
    }

    @Test
    public void agentHomeTilesOpenTheAgentScreens() throws Exception {
        // A branch id of -1 on this customer produces the agent variant of the home screen checked
        // below.
        server.customer("0701112223").put("branchId", -1);
        HomeActivity home = loginAs("0701112223", "111222");
        // The agent home has no credit card tile, and its Transfer tile leads to the agent
        // transfer grid instead of the customer one.
        assertFalse(tiles(home).contains("Credit cards"));
        assertEquals(TransferGridAgentActivity.class, opens(home, "Transfer"));
        assertEquals(AgentWithdrawalActivity.class, opens(home, "Withdrawal"));
        assertEquals(AgentTopupActivity.class, opens(home, "Top up"));
    }

    // ---- side drawer ------------------------------------------------------------------------------

    @Test
    public void drawerEditsHomeTilesAndOpensHowToVideos() {
        HomeActivity home = loginAs("0771234567", "123456");
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        ExpandableListView menu = home.findViewById(R.id.left_drawer);
        // Opening and closing the drawer without animation keeps the state change synchronous, so
        // one `idle()` is enough before reading the tiles.
        drawer.openDrawer(GravityCompat.START, false);
        idle();
        assertTrue(tiles(home).contains("FAQ"));
        // Clicking a drawer group toggles that tile on the home grid; FAQ starts visible and must
        // be gone after the click.
        menu.performItemClick(null, group(menu, "FAQ"), 0);
        drawer.closeDrawer(GravityCompat.START, false);
        idle();
        assertFalse(tiles(home).contains("FAQ"));

        drawer.openDrawer(GravityCompat.START, false);
        // The video list is a child list, so the group must be expanded before its children have
        // flat positions.
        int videos = group(menu, "How-to videos");
        menu.expandGroup(videos);
        idle();
        // Child index 1 of the videos group is converted to a flat list position, because
        // `performItemClick` takes flat positions.
        menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(videos, 1)), 0);
        idle();
        // The chosen video replaces the content of the home `frame` container with the player
        // fragment.
        HowToVideosFragment player = (HowToVideosFragment) home.getSupportFragmentManager().findFragmentById(R.id.frame);
        assertEquals("How to pay bills", ((TextView) player.getView().findViewById(R.id.textTitle)).getText().toString());
        // The embed HTML is checked for the exact player URL and options, including autoplay and
        // no fullscreen button.
        assertTrue(player.getEmbedHtml(), player.getEmbedHtml().contains("http://www.youtube.com/embed/Hb7pL2yBx4Q?&theme=dark&autohide=2&modestbranding=1&showinfo=0&autoplay=1&fs=0\""));
        assertEquals(View.VISIBLE, home.findViewById(R.id.btnHomeInVideos).getVisibility());
        // Fullscreen turns the screen: the recreated home plays the same video.
        HomeActivity turned = recreated(home);
        // After recreation the fragment is looked up again on the new activity, since the old
        // reference belongs to the destroyed one.
        player = (HowToVideosFragment) turned.getSupportFragmentManager().findFragmentById(R.id.frame);
        assertEquals("How to pay bills", ((TextView) player.getView().findViewById(R.id.textTitle)).getText().toString());
    }

    // ---- notifications ----------------------------------------------------------------------------

    @Test
    public void notificationsListTheUnreadOnesThenAPickedDateRange() throws Exception {
        // Seeds one unread notification dated one minute ago; the server data already holds a
        // second one, the debit card message.
        addNotification("0771234567", "You received 500.00 from 0719876543.");
        HomeActivity home = loginAs("0771234567", "123456");
        waitFor("the unread badge", () -> home.findViewById(R.id.hotlist_hot).getVisibility() == View.VISIBLE);
        click(home.findViewById(R.id.btnNotification));
        NotificationActivity notifications = next(home, NotificationActivity.class);
        ListView list = notifications.findViewById(R.id.listNotification);
        // Both unread notifications are listed, the newly seeded one first.
        waitFor("the unread notifications", () -> list.getAdapter().getCount() == 2);
        assertEquals("You received 500.00 from 0719876543.", item(list, 0));
        assertEquals("Your new debit card has been dispatched.", item(list, 1));
        // Opening the list marks the notifications read on the server, so none of this wallet's
        // records stays unread.
        assertFalse(unreadOnServer("0771234567"));
        ((EditText) notifications.findViewById(R.id.txtSearch)).setText("debit");
        waitFor("the filtered list", () -> list.getAdapter().getCount() == 1);
        assertEquals("Your new debit card has been dispatched.", item(list, 0));

        // A from-date five minutes ago excludes the older server notification and keeps the one
        // seeded one minute ago.
        pickDateTime(notifications, R.id.btnFromDate, minutesAgo(5));
        waitFor("the notifications of the last minutes", () -> list.getAdapter().getCount() == 1
                && item(list, 0).equals("You received 500.00 from 0719876543."));
        // Picking a date clears the search text, so the date range alone decides what is listed.
        assertEquals("", text(notifications, R.id.txtSearch));
    }

    @Test
    public void aDateRangeThatEndsBeforeItStartsIsRefused() {
        HomeActivity home = loginAs("0771234567", "123456");
        click(home.findViewById(R.id.btnNotification));
        NotificationActivity notifications = next(home, NotificationActivity.class);
        TextView to = notifications.findViewById(R.id.txtToDate);
        // The to-date field's current text is saved so the test can check that the refused pick
        // leaves it untouched.
        String end = to.getText().toString();
        pickDateTime(notifications, R.id.btnFromDate, minutesAgo(5));
        String start = text(notifications, R.id.txtFromDate);

        // A to-date ten minutes ago falls before the from-date five minutes ago, so the pick must
        // be rejected with an alert.
        pickDateTime(notifications, R.id.btnToDate, minutesAgo(10));
        assertEquals(notifications.getString(R.string.history_date_error_message), alert(notifications));
        assertEquals(end, to.getText().toString());
        assertEquals(start, text(notifications, R.id.txtFromDate));
    }

    // ---- settings ---------------------------------------------------------------------------------

    @Test
    public void profileShowsWhatTheBankHoldsAndTakesAPictureFromTheGallery() throws Exception {
        SettingsActivity settings = openSettings();
        tapTile(settings, R.id.merchant_grid, "Profile");
        SettingsProfileActivity profile = next(settings, SettingsProfileActivity.class);
        ListView rows = profile.findViewById(R.id.listView1);
        // Profile rows are filled from a server call; the adapter appears only once the data is
        // in.
        waitFor("the profile", () -> rows.getAdapter() != null);
        List<String> shown = new ArrayList<>();
        // Each row is bound fresh through `getView`; rows without a `txtValue` view are headers or
        // spacers and are skipped.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            TextView value = rows.getAdapter().getView(i, null, rows).findViewById(R.id.txtValue);
            if (value != null) shown.add(value.getText().toString());
        }
        // The expected values follow the row order of the profile list, including a two-line
        // address.
        assertEquals(List.of("Nimal", "Perera", "851234567V", "1985-03-12", "Permanent", "45 Flower Road,\nColombo 07",
                "Colombo", "00700", "0771234567", "nimal@example.com"), shown);

        click(profile.findViewById(R.id.profilePicIV));
        // Item 1 of the picture source dialog is the gallery choice, confirmed below by the
        // `ACTION_PICK` intent.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        String permission = android.Manifest.permission.READ_MEDIA_IMAGES;
        // The permission is granted on the shadow, then the result is delivered by hand with the
        // request code the activity last asked with.
        shadowOf(profile).grantPermissions(permission);
        profile.onRequestPermissionsResult(shadowOf(profile).getLastRequestedPermission().requestCode,
                new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        // The image picker is built from the exact intent the profile started, so it sees the same
        // extras.
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, pick).setup().get();
        Intent gallery = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // A real file URI stands in for the gallery's answer; the picker then finishes with its
        // own result.
        shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(galleryPhoto(profile))));
        assertTrue(picker.isFinishing());
        // The picker's result code and intent are forwarded to the profile, completing the round
        // trip that stores the image.
        shadowOf(profile).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The image is stored under a preference key prefixed by the wallet number, so each user
        // keeps their own picture.
        assertFalse(prefs().getString("0771234567_PROFILE_IMAGE", "").isEmpty());
    }

    @Test
    public void changePinChecksTheFieldsAndTheCurrentPinThenChangesIt() throws Exception {
        SettingsActivity settings = openSettings();
        tapTile(settings, R.id.merchant_grid, "Change PIN");
        PasswordChangeActivity change = next(settings, PasswordChangeActivity.class);
        EditText confirm = change.findViewById(R.id.txtConfirmPass);
        // An empty confirmation is caught on the field itself before any server call is made.
        changePin(change, "123456", "654321", "");
        assertEquals("Please confirm the new PIN.", confirm.getError().toString());
        changePin(change, "123456", "654321", "654320");
        assertEquals("The new PIN and its confirmation do not match.", confirm.getError().toString());

        // A wrong current PIN passes local checks but is refused by the server, which leaves the
        // stored PIN unchanged.
        changePin(change, "111111", "654321", "654321");
        assertEquals("The current PIN is incorrect.", alert(change));
        assertEquals("123456", server.customer("0771234567").getString("pin"));

        // Earlier alerts are dismissed so that `alert(change)` reads the dialog raised by the next
        // attempt.
        dismissAlerts(change);
        changePin(change, "123456", "654321", "654321");
        assertEquals("Your PIN has been changed successfully.", alert(change));
        assertEquals("654321", server.customer("0771234567").getString("pin"));
    }

    @Test
    public void notificationStyleIsKeptForTheUser() {
        SettingsActivity settings = openSettings();
        tapTile(settings, R.id.merchant_grid, "Notification sound");
        SettingsNotificationActivity style = next(settings, SettingsNotificationActivity.class);
        // Row 1 of the notification style list is the sound option, which is checked by default.
        CheckBox sound = option(style, 1);
        assertTrue(sound.isChecked());
        click(sound);
        // The default argument of 1 means a 0 here proves the value was actually written.
        assertEquals(0, prefs().getInt("0771234567_NOTIF_CONDITION2", 1));
        // A freshly built screen reads the stored preference, so the option stays unchecked for
        // this user.
        assertFalse(option(Robolectric.buildActivity(SettingsNotificationActivity.class).setup().get(), 1).isChecked());
    }

    @Test
    public void autoLogoutIntervalSetsTheSessionTimeout() {
        SettingsActivity settings = openSettings();
        tapTile(settings, R.id.merchant_grid, "Auto logout");
        SettingsTimeOutActivity timeout = next(settings, SettingsTimeOutActivity.class);
        // Row 0 is the default interval before any choice is made.
        assertTrue(option(timeout, 0).isChecked());
        click(option(timeout, 2));
        // Row 2 is stored as the index 2, not as minutes.
        assertEquals(2, prefs().getInt("0771234567_EXPIRE_TIME", 0));
        // That index yields a session timeout of 15 × 60000 = 900000 ms on the shared
        // `SessionTimer`.
        assertEquals(15 * 60000L, SessionTimer.timeoutMillis);
        // The rows act as a single choice: checking row 2 unchecks row 0.
        assertFalse(option(timeout, 0).isChecked());
        assertTrue(option(timeout, 2).isChecked());
    }

    @Test
    public void snowEffectCanBeTurnedOff() {
        SettingsActivity settings = openSettings();
        // The snow view is shown only in December, so the expectation is computed from the current
        // month.
        boolean december = Calendar.getInstance().get(Calendar.MONTH) == Calendar.DECEMBER;
        assertEquals(december ? View.VISIBLE : View.INVISIBLE, settings.findViewById(R.id.snow).getVisibility());
        tapTile(settings, R.id.merchant_grid, "Special effects");
        SettingsSpecialEffectActivity effects = next(settings, SettingsSpecialEffectActivity.class);
        // Row 0 is the snow option; clicking it stores 0 for this user, and the default of 1
        // proves the write.
        click(option(effects, 0));
        assertEquals(0, prefs().getInt("0771234567_SPECIAL_EFFECT", 1));
        // A home built after the change hides the snow whatever the month.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(View.INVISIBLE, home.findViewById(R.id.snow).getVisibility());
    }

    @Test
    public void voiceInstructionsShowAgainFromSettings() {
        SettingsActivity settings = openSettings();
        tapTile(settings, R.id.merchant_grid, "Voice commands");
        // The Voice commands tile returns to the home screen, which then starts the instruction
        // overlay.
        HomeActivity home = next(settings, HomeActivity.class);
        SpeechInstruction help = next(home, SpeechInstruction.class);
        // The first-time flag is cleared once the instructions have been shown.
        assertFalse(prefs().getBoolean("ISFIRSTTIMEINSTRUCTION", true));
        // A tap anywhere on the transparent layer closes the overlay.
        click(help.findViewById(R.id.layoutTransparent));
        assertTrue(help.isFinishing());
    }

    // ---- voice commands ----------------------------------------------------------------------------

    @Test
    public void voiceCommandsOpenTheScreenTheyName() {
        // Without a recognition service and microphone permission the voice button has nothing to
        // start.
        installSpeechApp();
        HomeActivity home = loginAs("0771234567", "123456");
        // Voice is switched on at login once a recogniser is found.
        assertTrue(prefs().getBoolean("ISVOICE", false));
        say(home, "balance");
        assertEquals(BalanceActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // "send" does not open a screen directly; it restarts home with TYPE "5002".
        say(home, "send");
        Intent send = shadowOf(home).getNextStartedActivity();
        assertEquals("5002", send.getStringExtra("TYPE"));
        // Home built from that intent shows the send money fragment through the platform fragment
        // manager, not the support one.
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class, send).setup().get();
        waitFor("the send money form", () -> again.getFragmentManager().findFragmentByTag("send_money_fragment") != null);

        // The voice button also works away from home; FAQ is used as a second host screen.
        FAQActivity faq = Robolectric.buildActivity(FAQActivity.class).setup().get();
        say(faq, "pay my bill");
        assertEquals(BillPaymentCategoryActivity.class.getName(), shadowOf(faq).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- locations --------------------------------------------------------------------------------

    @Test
    public void locationsAreListedSearchedAndCalled() throws Exception {
        // The argument of 1 is passed through to `WalletTestBase.openLogin` unchanged.
        LoginActivity login = openLogin(1);
        click(login.findViewById(R.id.btnLocation));
        LocationActivity locations = next(login, LocationActivity.class);
        // `MapTaps` gives the test access to the `GoogleMap` behind the fragment, its markers, and
        // its tap handling.
        GoogleMap map = MapTaps.map((SupportMapFragment) locations.getSupportFragmentManager().findFragmentById(R.id.location_map));
        // Branches are the default category: two markers, with their names offered as suggestions.
        waitFor("the branches", () -> markers(map).size() == 2);
        assertEquals(List.of("City Branch", "Kandy Branch"), suggestions(locations));

        // Each category button reloads both the markers and the suggestion list.
        click(locations.findViewById(R.id.btn_atm));
        waitFor("the ATMs", () -> suggestions(locations).equals(List.of("City ATM", "Station ATM")));
        AutoCompleteTextView search = locations.findViewById(R.id.location_search);
        search.setText("Station");
        waitFor("the search", () -> search.getAdapter().getCount() == 1);
        // a tap on the one suggestion in the drop-down
        ListView dropDown = new ListView(locations);
        dropDown.setAdapter(search.getAdapter());
        search.getOnItemClickListener().onItemClick(dropDown, search.getAdapter().getView(0, null, dropDown), 0, 0);
        // Choosing the suggestion moves the camera to that ATM; the latitude is compared within
        // 1e-6.
        assertEquals(7.2914, map.getCameraPosition().target.latitude, 1e-6);

        click(locations.findViewById(R.id.btn_cdm));
        waitFor("the CDMs", () -> suggestions(locations).equals(List.of("City CDM")));
        click(locations.findViewById(R.id.btn_pay));
        waitFor("the Pay & Go points", () -> suggestions(locations).equals(List.of("Mall Pay and Go")));
        click(locations.findViewById(R.id.btn_merchant));
        waitFor("the merchants", () -> suggestions(locations).size() == 4);
        // The radio group appears only for the merchant category.
        assertEquals(View.VISIBLE, locations.findViewById(R.id.radio).getVisibility());
        click(locations.findViewById(R.id.btn_atm));
        // Switching back to ATMs must also replace the merchant markers with the two ATM ones.
        waitFor("the ATMs again", () -> markers(map).size() == 2);

        Marker atm = markers(map).get(0);
        // Tapping a marker returns its custom info window, whose name field is checked.
        View window = MapTaps.tapMarker(map, atm);
        assertEquals("City ATM", ((TextView) window.findViewById(R.id.name)).getText().toString());
        // The call permission is granted first so that tapping the info window places the call
        // rather than asking for permission.
        shadowOf(locations.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        MapTaps.tapInfoWindow(map, atm);
        idle();
        Intent call;
        // Other started intents are drained until the `ACTION_CALL` one is reached.
        do {
            call = shadowOf(locations).getNextStartedActivity();
        } while (!Intent.ACTION_CALL.equals(call.getAction()));
        // The dialled number is the tapped ATM's contact number, as a `tel:` URI.
        assertEquals("tel:0112000004", call.getDataString());
    }

    // ---- promotions -------------------------------------------------------------------------------

    @Test
    public void promotionsAreShownByCategory() {
        LoginActivity login = openLogin(1);
        click(login.findViewById(R.id.btnPromotion));
        // Promotion categories and their promotions come from the server, so each list is awaited.
        PromotionCategoryActivity categories = next(login, PromotionCategoryActivity.class);
        RecyclerView grid = categories.findViewById(R.id.merchant_grid);
        waitFor("the categories", () -> grid.getAdapter() != null);
        // `cardTitles` skips hidden filler cards, so only the two real categories count.
        assertEquals(List.of("Dining", "Shopping"), cardTitles(grid));
        tapCard(grid, "Dining");
        PromotionActivity promotions = next(categories, PromotionActivity.class);
        ListView list = promotions.findViewById(R.id.promotionList);
        waitFor("the promotions", () -> list.getAdapter() != null);
        // The Dining category holds a single promotion.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Spice Garden", ((TextView) row.findViewById(R.id.txtName)).getText().toString());
        assertEquals("Till 31st December", ((TextView) row.findViewById(R.id.txtDate)).getText().toString());
    }

    // ---- FAQ --------------------------------------------------------------------------------------

    @Test
    public void faqTileListsTheActiveQuestionsInOrder() {
        HomeActivity home = loginAs("0771234567", "123456");
        // The FAQ list is opened from a home tile here, not through an intent read by `opens`.
        tapTile(home, R.id.menuGrid, "FAQ");
        FAQActivity faq = next(home, FAQActivity.class);
        ListView list = faq.findViewById(R.id.listFAQ);
        waitFor("the questions", () -> list.getAdapter() != null);
        // Only two rows are listed, and the first carries the "Q:" and "A:" prefixes.
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Q: How do I top up my wallet?", ((TextView) first.findViewById(R.id.txtQestion)).getText().toString());
        assertEquals("A: Tap Top Up on the home screen, choose a linked account and enter the amount.",
                ((TextView) first.findViewById(R.id.txtAnswer)).getText().toString());
    }

    // ---- contact us, about us ---------------------------------------------------------------------

    @Test
    public void contactTileShowsTheContactPage() {
        HomeActivity home = loginAs("0771234567", "123456");
        // The call permission is granted before the page opens, so the contact screen starts
        // without a permission prompt.
        shadowOf(home.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        tapTile(home, R.id.menuGrid, "Contact us");
        ContactUsActivity contact = next(home, ContactUsActivity.class);
        idle();
        WebView page = contact.findViewById(R.id.contactWebView);
        // The contact page is a bundled asset loaded into a `WebView`; the test checks the URL and
        // that the asset has phone links.
        assertEquals("file:///android_asset/contact.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(asset("contact.html").contains("href=\"tel:"));
        // The about screen reuses the same `WebView` id but loads a different asset.
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        WebView aboutPage = about.findViewById(R.id.contactWebView);
        assertEquals("file:///android_asset/description_page.html", shadowOf(aboutPage).getLastLoadedUrl());
        assertTrue(asset("description_page.html").contains("wallet"));
    }

    // ---- merchants --------------------------------------------------------------------------------

    @Test
    public void merchantDirectoryShowsAMerchantsDetails() {
        LoginActivity login = openLogin(1);
        click(login.findViewById(R.id.btnHelp));
        MerchantCategoryActivity categories = next(login, MerchantCategoryActivity.class);
        RecyclerView grid = categories.findViewById(R.id.merchant_grid);
        waitFor("the categories", () -> grid.getAdapter() != null);
        // Merchant categories differ from the promotion ones; four are shown.
        assertEquals(List.of("Dining", "Shopping", "Lifestyle", "Health"), cardTitles(grid));
        tapCard(grid, "Dining");
        MerchantActivity merchants = next(categories, MerchantActivity.class);
        RecyclerView list = merchants.findViewById(R.id.merchant_list_recyclerview);
        waitFor("the merchants", () -> list.getAdapter() != null);
        assertEquals(List.of("Spice Garden", "Hill Cafe"), cardTitles(list));
        // Tapping a merchant opens a detail dialog fragment instead of a new activity.
        tapCard(list, "Hill Cafe");
        // The detail dialog is the only fragment on the merchant screen, hence index 0.
        MerchantViewDialog detail = (MerchantViewDialog) merchants.getSupportFragmentManager().getFragments().get(0);
        View card = detail.getView();
        assertEquals("Hill Cafe", ((TextView) card.findViewById(R.id.txt_title)).getText().toString());
        assertEquals("0813000002", ((TextView) card.findViewById(R.id.txt_contact)).getText().toString());
        assertEquals("3 Temple Street", ((TextView) card.findViewById(R.id.txt_address)).getText().toString());
        assertEquals("Kandy", ((TextView) card.findViewById(R.id.txtCity)).getText().toString());
        // Turned while open, the detail shows the same merchant and still closes.
        MerchantActivity turned = recreated(merchants);
        // The restored dialog on the recreated activity must show the same merchant's data.
        card = ((MerchantViewDialog) turned.getSupportFragmentManager().getFragments().get(0)).getView();
        assertEquals("Hill Cafe", ((TextView) card.findViewById(R.id.txt_title)).getText().toString());
        click(card.findViewById(R.id.closeMe));
        idle();
        // Closing the dialog removes it from the fragment manager, leaving the list empty.
        assertTrue(turned.getSupportFragmentManager().getFragments().isEmpty());
    }

    // ---- promo video, snow ------------------------------------------------------------------------

    @Test
    public void promoVideoPlaysAfterLoginAndSnowFallsInDecember() throws Exception {
        // With at least one advertisement on the server, login is followed by the promo video
        // screen.
        server.list("advertisements").put(new JSONObject().put("name", "New wallet features"));
        HomeActivity home = loginAs("0771234567", "123456");
        DialogNotification video = next(home, DialogNotification.class);
        VideoView player = video.findViewById(R.id.videoBD);
        // The video plays from a bundled raw resource addressed by the package name and resource
        // id.
        assertEquals("android.resource://" + video.getPackageName() + "/" + R.raw.app_video,
                shadowOf(player).getVideoURIString());
        // Firing the completion listener by hand stands for the video ending, which must close the
        // screen.
        shadowOf(player).getOnCompletionListener().onCompletion(null);
        assertTrue(video.isFinishing());
        boolean december = Calendar.getInstance().get(Calendar.MONTH) == Calendar.DECEMBER;
        // The home snow view follows the month as on the settings screen, since the effect setting
        // was not changed in this test.
        assertEquals(december ? View.VISIBLE : View.INVISIBLE, home.findViewById(R.id.snow).getVisibility());
    }

    // ---- helpers ----------------------------------------------------------------------------------

    /** The phone's speech app, which the voice button needs, with the microphone allowed. */
    private static void installSpeechApp() {
        // Installs an enabled package with a recognition service resolvable through
        // `RecognitionService.SERVICE_INTERFACE`, which is what service queries look for.
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo google = new PackageInfo();
        google.packageName = "com.google.android.googlequicksearchbox";
        google.applicationInfo = new ApplicationInfo();
        google.applicationInfo.packageName = google.packageName;
        google.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(google);
        ResolveInfo recogniser = new ResolveInfo();
        recogniser.serviceInfo = new ServiceInfo();
        recogniser.serviceInfo.packageName = google.packageName;
        recogniser.serviceInfo.name = "Recogniser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recogniser);
        // The microphone permission is granted on the application, so every screen sees it.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
    }

    /** Taps the voice button and answers the recogniser with what the user said. */
    private static void say(Activity screen, String words) {
        // The click and `idle()` let the screen start its recognition request before the started
        // intents are read.
        click(screen.findViewById(R.id.btnVoice));
        idle();
        Intent listen;
        // Other activities started for a result are skipped until the speech recognition request
        // is found.
        do {
            listen = shadowOf(screen).getNextStartedActivityForResult().intent;
        } while (!RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(listen.getAction()));
        // The reply carries the spoken words as the single result, with one matching confidence
        // score of 0.9.
        Intent heard = new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(words)))
                .putExtra(RecognizerIntent.EXTRA_CONFIDENCE_SCORES, new float[]{0.9f});
        // The result is sent to the same intent the screen started, so its request code matches
        // what the screen expects.
        shadowOf(screen).receiveResult(listen, Activity.RESULT_OK, heard);
        idle();
    }

    /**
     * Turns the reflective failure into an `AssertionError`, so the helper can be used inside
     * `waitFor` lambdas that cannot throw checked exceptions.
     */
    private static List<Marker> markers(GoogleMap map) {
        try {
            return MapTaps.markers(map);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The names the location search offers with nothing typed. */
    private static List<String> suggestions(LocationActivity locations) {
        AutoCompleteTextView search = locations.findViewById(R.id.location_search);
        List<String> names = new ArrayList<>();
        // A null adapter means nothing has loaded yet; the empty list lets callers keep waiting
        // rather than fail.
        if (search.getAdapter() == null) return names;
        for (int i = 0; i < search.getAdapter().getCount(); i++) {
            // The adapter items are branch location models; only their names are compared.
            names.add(((app.model.BranchLocation) search.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** The titles of the visible cards of a grid, skipping the hidden filler. */
    private static List<String> cardTitles(RecyclerView grid) {
        // Scrolling to each position and idling makes the view holder bound; otherwise
        // `findViewHolderForAdapterPosition` may return null for rows off screen.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            grid.scrollToPosition(i);
            idle();
            View card = grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.card);
            // Filler items keep their card view but not `VISIBLE`; they are left out.
            if (card.getVisibility() == View.VISIBLE) titles.add(((TextView) card.findViewById(R.id.tvCard)).getText().toString());
        }
        return titles;
    }

    /**
     * Taps the first card whose title matches, scrolling row by row as `cardTitles` does, and
     * fails when none matches.
     */
    private static void tapCard(RecyclerView grid, String title) {
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            grid.scrollToPosition(i);
            idle();
            View item = grid.findViewHolderForAdapterPosition(i).itemView;
            // `contentEquals` compares with the `CharSequence` from `getText` without converting
            // it first.
            if (title.contentEquals(((TextView) item.findViewById(R.id.tvCard)).getText())) {
                click(item);
                return;
            }
        }
        throw new AssertionError("no card " + title);
    }

    /**
     * Reads a bundled asset whole as UTF-8 text; a missing asset fails the test through the
     * `AssertionError`.
     */
    private static String asset(String name) {
        try (java.io.InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Logs in as the default customer and opens Settings from the home grid, so settings tests
     * share that user's preference keys.
     */
    private SettingsActivity openSettings() {
        HomeActivity home = loginAs("0771234567", "123456");
        tapTile(home, R.id.menuGrid, "Settings");
        return next(home, SettingsActivity.class);
    }

    /** The check box of a row of a settings list. */
    private static CheckBox option(Activity activity, int position) {
        // Settings lists use the same view ids, so this works for each settings screen shown.
        ListView list = activity.findViewById(R.id.listView1);
        // Idling first lets the list lay out its rows, since `getChildAt` returns only rows that
        // have been laid out.
        idle();
        // The position is a child index among laid-out rows, which equals the adapter position
        // only while the list is not scrolled.
        return list.getChildAt(position).findViewById(R.id.checkBox1);
    }

    /** The titles of the home menu grid, in order. */
    private static List<String> tiles(HomeActivity home) {
        // Unlike `cardTitles`, visibility is checked on the title text, since toggled-off tiles
        // keep their item view.
        RecyclerView grid = home.findViewById(R.id.menuGrid);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            grid.scrollToPosition(i);
            idle();
            View tile = grid.findViewHolderForAdapterPosition(i).itemView;
            TextView title = tile.findViewById(R.id.tvCard);
            if (title.getVisibility() == View.VISIBLE) titles.add(title.getText().toString());
        }
        return titles;
    }

    /** The screen a tap on the home tile with this title starts. */
    private static Class<?> opens(HomeActivity home, String title) {
        // Taps the tile, then takes the next started intent and loads its component class, so
        // callers compare classes rather than names.
        tapTile(home, R.id.menuGrid, title);
        Intent started = shadowOf(home).getNextStartedActivity();
        try {
            return Class.forName(started.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The flat position of the drawer group with this title. */
    private static int group(ExpandableListView menu, String title) {
        // Searches the groups by title; the returned flat position accounts for any expanded
        // groups above.
        for (int i = 0; i < menu.getExpandableListAdapter().getGroupCount(); i++) {
            // Group items are `MenuItem2` models whose title is the drawer text.
            if (title.equals(((app.model.MenuItem2) menu.getExpandableListAdapter().getGroup(i)).getTitle())) {
                return menu.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i));
            }
        }
        throw new AssertionError("no drawer group " + title);
    }

    /**
     * Builds a fresh row view for the position and returns its details text; it does not depend on
     * which rows are on screen.
     */
    private static String item(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.txtDetails)).getText().toString();
    }

    /**
     * Example: at 10:30, `minutesAgo(5)` returns a calendar set to 10:25 on the same date.
     */
    private static Calendar minutesAgo(int minutes) {
        Calendar when = Calendar.getInstance();
        when.add(Calendar.MINUTE, -minutes);
        return when;
    }

    /**
     * True when any notification of the wallet on the server is still unread; false when there are
     * none at all.
     */
    private boolean unreadOnServer(String walletNo) throws Exception {
        for (JSONObject n : server.findAll("notifications", "accountNumber", walletNo)) {
            if (!n.getBoolean("read")) return true;
        }
        return false;
    }

    /**
     * Appends an unread notification dated one minute before now, so a five-minute date window
     * includes it.
     */
    private void addNotification(String walletNo, String message) throws Exception {
        JSONObject n = new JSONObject();
        // Every call uses id "90", so calling it twice adds two records with the same id.
        n.put("id", "90");
        n.put("accountNumber", walletNo);
        n.put("sender", "Bank");
        n.put("message", message);
        Calendar added = Calendar.getInstance();
        added.add(Calendar.MINUTE, -1);
        // `Locale.US` keeps the digits ASCII whatever the default locale, matching the ISO-like
        // format the records use.
        n.put("addedDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(added.getTime()));
        // The expiry is left empty.
        n.put("expireDate", "");
        n.put("read", false);
        server.list("notifications").put(n);
    }
}
