/*
 * Shows an about screen with a toolbar, an underlined contact address, an underlined web link, the
 * installed version name and a contact dialog, and logs a screen event when created. onCreate
 * builds the mail URI that both mail handlers, addGAEventBusiness and sendEmail, read, so they
 * depend on onCreate having run first. Leaving by back or by the toolbar's up arrow finishes the
 * activity with the same pair of transition animations. The public methods that take a View act as
 * click handlers: they hand off to other apps through intents, or open a dialog that closes
 * itself.
 */
package com.lanrino.roadbouncesocial.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lanrino.roadbouncesocial.R;

public class AboutUsActivity extends AppCompatActivity {
    TextView contactUsView, knowMoreView, versionView;
    /**
     * Reused for both link labels; each new SpannableString replaces the previous one only after
     * the previous one has been set on its view.
     */
    SpannableString underlinedText;
    /**
     * Built once in onCreate from the encoded address, a subject and an empty body.
     */
    String mailtoUri;

    /**
     * Loaded in onCreate and started on the tapped view when the contact dialog opens.
     */
    Animation fadeAnimation;

    @Override
    public void onBackPressed() {
        finish();
        // Requested right after finish() so the closing uses these animations instead of the
        // default ones; onOptionsItemSelected uses the same pair for the up arrow.
        overridePendingTransition(R.anim.open_main, R.anim.close_next);
    }


    public void addGAEventBusiness(View v) {
        // ACTION_VIEW on the mailto URI lets the system pick a mail handler directly, without the
        // chooser that sendEmail shows.
        Intent mailIntent = new Intent(Intent.ACTION_VIEW).setData(Uri
                .parse(mailtoUri));
        startActivity(mailIntent);
    }

    public void addGAEventKnow(View v) {
        // Opens the fixed web address in whatever app handles a plain VIEW of that URI.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.survey.example"));
        startActivity(browserIntent);
    }

    public void btnshowDialogClicked(View view) {
        view.startAnimation(fadeAnimation);

        // Create custom dialog object
        final Dialog dialog = new Dialog(AboutUsActivity.this);
        // With no title bar, the custom layout fills the whole dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.contact_alert_dialog);
        // With both flags off, neither an outside touch nor back closes the dialog; only the two
        // buttons below dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        // A copy of the window's attributes is widened to full width and given content height.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        // The copy is applied after show() so the widened attributes land on the displayed window.
        dialog.getWindow().setAttributes(lp);

        Button okButton = (Button) dialog.findViewById(R.id.btnOk);
        Button cancelButton = (Button) dialog.findViewById(R.id.btnCancel);

        // A touch listener runs on the first touch event it receives, usually the press-down, and
        // returning true consumes it, so the toast and dismissal happen without waiting for
        // release.
        okButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                view.startAnimation(AnimationUtils.loadAnimation(AboutUsActivity.this, R.anim.anim_alpha));
                Toast.makeText(AboutUsActivity.this, "Thanks, Team Survey will get back soon...", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                return true;
            }
        });

        // Same touch handling as OK, but it closes the dialog without a message.
        cancelButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                view.startAnimation(AnimationUtils.loadAnimation(AboutUsActivity.this, R.anim.anim_alpha));
                dialog.dismiss();
                return true;
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Each part is URI-encoded so characters such as '@' are escaped; the empty body still
        // leaves a trailing body parameter.
        mailtoUri = "mailto:" + Uri.encode("contact@survey.example") + "?subject="
                + Uri.encode("Enquiry") + "&body=" + Uri.encode("");

        contactUsView = (TextView) findViewById(R.id.contactUsLink);
        contactUsView.setClickable(true);
        contactUsView.setMovementMethod(LinkMovementMethod.getInstance());
        underlinedText = new SpannableString("contact@survey.example");
        // The end index 22 is the full length of the address text; if that text changes, this
        // index must change too, since an end beyond the text makes setSpan throw.
        underlinedText.setSpan(new UnderlineSpan(), 0, 22, 0);
        contactUsView.setText(underlinedText);

        knowMoreView = (TextView) findViewById(R.id.knowMoreLinkUri);
        fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_alpha);

        underlinedText = new SpannableString("www.survey.example");
        // 18 likewise equals the length of the web text, so the whole label is underlined.
        underlinedText.setSpan(new UnderlineSpan(), 0, 18, 0);
        knowMoreView.setText(underlinedText);

        MyApp.getInstance().logEvent("AboutActivity", "About Activity", "About App Info", "About_Screen");

        // If the package manager cannot find this app's own package, the exception is only printed
        // and the version view keeps its layout text.
        try {
            versionView = (TextView) findViewById(R.id.version);
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pInfo.versionName;
            versionView.setText("Version " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.open_main, R.anim.close_next);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * SENDTO with a mailto URI limits the handlers to mail apps, and createChooser shows a picker
     * titled with the given text.
     */
    public void sendEmail(View v) {
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(Uri.parse(mailtoUri));
        startActivity(Intent.createChooser(sendIntent, "Send mail..."));
    }
}
