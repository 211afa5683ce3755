/*
 * Lets the user share a photo of the Loc passed as LocationShowActivity.L_LOCATION. The take
 * button inserts an empty MediaStore image entry and asks the camera to write into it; the choose
 * button asks any app for an image. onActivityResult finds the photo URI for either request and
 * deletes the empty camera entry on failure. Otherwise it opens an email chooser with the photo
 * attached, then finishes.
 */
package com.zalsanix.milan.ui.activity.photo;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.location.LocationShowActivity;
import com.zalsanix.milan.ui.objects.MainMenuActivity;

/**
 * A photo of the Loc it is given, taken with the camera or chosen from the device, sent by email
 * to photo_share_email_to with the location's name in the subject.
 */
public class PhotoShareActivity extends MainMenuActivity {

    // Request code 1 is the base's location select.
    private static final int TAKE_PHOTO = 2;
    private static final int CHOOSE_PHOTO = 3;

    /**
     * Read in onCreate; its name titles the camera's entry and fills the email subject.
     */
    private Loc currentLoc;
    // Where the camera writes the photo it takes.
    private Uri photoUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.milan_lib_ui_layout_photo_share);
        currentLoc = getIntent().getParcelableExtra(LocationShowActivity.L_LOCATION);

        findViewById(R.id.photo_share_take_photo_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, currentLoc.getName());
                // insert returns the URI of a new empty image entry; the camera writes there, and
                // the same URI is later attached or deleted.
                photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(intent, TAKE_PHOTO);
            }
        });
        findViewById(R.id.photo_share_choose_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                // Any app that returns image content may answer, and its URI comes back in the
                // result's data.
                startActivityForResult(intent, CHOOSE_PHOTO);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are left to the base handler called above.
        if (requestCode != TAKE_PHOTO && requestCode != CHOOSE_PHOTO) {
            return;
        }

        // A camera photo arrives through photoUri, since EXTRA_OUTPUT was set; a chosen photo
        // arrives as the result data's URI.
        Uri photo = requestCode == TAKE_PHOTO ? photoUri : (data != null ? data.getData() : null);
        // A cancel or a missing URI ends here with a message, and nothing is sent.
        if (resultCode != RESULT_OK || photo == null) {
            // The camera's empty entry is not kept.
            if (requestCode == TAKE_PHOTO && photoUri != null) {
                getContentResolver().delete(photoUri, null, null);
            }
            Toast.makeText(this, R.string.photo_share_photo_not_taken, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("image/*");
        // EXTRA_EMAIL takes an array of addresses; here it holds the one address from resources.
        email.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.photo_share_email_to) });
        email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.photo_share_email_subject, currentLoc.getName()));
        email.putExtra(Intent.EXTRA_TEXT, getString(R.string.photo_share_email_body));
        email.putExtra(Intent.EXTRA_STREAM, photo);
        // The read grant lets the chosen mail app open the photo URI.
        email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(email, getString(R.string.photo_share_chooser_title)));
        // The screen closes as soon as the chooser starts, so the user does not come back to it
        // after sending.
        finish();
    }
}
