/*
 * Checks LaunchActivity's consent dialog. It must show on launch, its text must hold a clickable
 * policy link that opens WebViewActivity with the policy title, and cancelling it must finish the
 * launch screen.
 */
package com.clj.teaiyang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void consentDialogShowsPolicyAndLinks() {
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog uses a custom layout, so the content view is found through the dialog's
        // window.
        TextView content = dialog.getWindow().findViewById(R.id.tv_content);
        Spanned text = (Spanned) content.getText();
        // The first ClickableSpan must cover exactly the bracketed policy title, which the test
        // checks by cutting the text at the span's bounds.
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals("《隐私政策》", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
        // Calling onClick directly does what a tap on the link does, and Robolectric records the
        // activity it starts.
        spans[0].onClick(content);
        Intent web = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("隐私政策", web.getStringExtra("title"));

        dialog.getWindow().findViewById(R.id.tv_cancel).performClick();
        assertTrue(controller.get().isFinishing());
    }
}
