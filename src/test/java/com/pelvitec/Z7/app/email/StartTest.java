package com.pelvitec.Z7.app.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.ClientApplication;

/**
 * The program's start, as Android runs it: the manifest's Application, then the launcher activity,
 * which hands over to the retirement page. Run alone (see the README) it is the start command: it saves a
 * screenshot of the first screen to target/start-screen.png and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherShowsRetirementPage() throws Exception {
        assertTrue(ClientApplication.getApplication() != null);
        Activity front = Robolectric.buildActivity(EmailFront.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent next = shadowOf(front).getNextStartedActivity();
        assertEquals(ForceUpgradeEmailFront.class.getName(), next.getComponent().getClassName());
        assertTrue(front.isFinishing());

        Activity page = Robolectric.buildActivity(ForceUpgradeEmailFront.class, next).setup().visible().get();
        ShadowLooper.idleMainLooper();
        View root = page.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        List<String> texts = MailAccount.texts(root);
        System.out.println("Start screen texts:");
        for (String t : texts) {
            System.out.println("  " + t);
        }
        Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        new File("target").mkdirs();
        FileOutputStream out = new FileOutputStream("target/start-screen.png");
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        String[] bullets = page.getResources().getStringArray(R.array.decommission_desc_texts);
        ListView list = (ListView) page.findViewById(R.id.decommission_description);
        assertEquals(bullets.length, list.getAdapter().getCount());
        assertTrue(texts.contains(bullets[0]));
        assertTrue(texts.contains(page.getString(R.string.decommission_feedback)));

        page.findViewById(R.id.decommission_upgrade_btn).performClick();
        Intent link = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(page.getString(R.string.decommission_new_app_link), link.getData().toString());
    }
}
