/*
 * Exercises the photo share screen. It is opened the way the location screen's photo button opens
 * it, with a location from the test server's data and a tracker view name. Each test presses
 * take-photo or choose and feeds the camera or picker result back through Robolectric's activity
 * shadow. It then checks the email intent that follows. emailSent takes the next started intent,
 * checks that it is a chooser wrapping an ACTION_SEND, and returns the inner intent.
 */
package com.zalsanix.milan.ui.activity.photo;

import static com.zalsanix.milan.TestApp.app;
import static com.zalsanix.milan.TestApp.fixAt;
import static com.zalsanix.milan.TestApp.location;
import static com.zalsanix.milan.TestApp.startServer;
import static com.zalsanix.milan.TestApp.stop;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.location.LocationShowActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class PhotoShareActivityTest {

    private final MilanApp app = app();
    private ApiServer server;
    private PhotoShareActivity photoShare;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        fixAt(45.4642, 9.19);
        // The subject check in the first test expects this location's name to be Pizzeria Brera.
        Loc loc = location(3);
        // As the location screen's photo button starts it.
        Intent intent = new Intent(app, PhotoShareActivity.class);
        intent.putExtra(LocationShowActivity.L_LOCATION, loc);
        intent.putExtra("trackerViewName", loc.getName() + " Photo Share Screen");
        // setup runs the screen through create, start and resume before any button is pressed.
        photoShare = Robolectric.buildActivity(PhotoShareActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        stop(server, app);
    }

    @Test
    public void aPhotoTakenIsEmailedWithThePlacesName() {
        photoShare.findViewById(R.id.photo_share_take_photo_button).performClick();
        Intent camera = shadowOf(photoShare).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera intent names the Uri the photo is written to. The result below carries no
        // data, so the email must attach this same Uri.
        Uri taken = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        // A null data intent, as a camera returns when it writes to EXTRA_OUTPUT.
        shadowOf(photoShare).receiveResult(camera, Activity.RESULT_OK, null);
        Intent email = emailSent();
        assertEquals(taken, email.getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(new String[] {app.getString(R.string.photo_share_email_to)}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Photo of Pizzeria Brera", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // The screen closes once the email has been handed off.
        assertTrue(photoShare.isFinishing());
    }

    @Test
    public void aPhotoChosenIsEmailedAndNoneChosenIsSaidSo() {
        photoShare.findViewById(R.id.photo_share_choose_button).performClick();
        Intent picker = shadowOf(photoShare).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());

        // A cancelled pick must show the not-taken toast, start nothing and keep the screen open.
        // This lets the same picker deliver a result afterwards.
        shadowOf(photoShare).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.photo_share_photo_not_taken), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(photoShare).getNextStartedActivity());
        assertFalse(photoShare.isFinishing());

        Uri chosen = Uri.parse("content://media/external/images/media/42");
        // Unlike the camera, a chosen photo arrives as the data Uri of the result intent, and that
        // Uri is what gets attached.
        shadowOf(photoShare).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(chosen));
        assertEquals(chosen, emailSent().getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Each call consumes the next started intent, so call it once per expected email.
     */
    private Intent emailSent() {
        Intent chooser = shadowOf(photoShare).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        return email;
    }
}
