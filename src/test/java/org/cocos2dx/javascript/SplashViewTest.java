/*
 * Checks SplashView drawing by passing it a Recorder canvas that counts tile bitmaps and collects
 * caption strings without rendering pixels. The tests cover how many tiles each display shape
 * gets, that AppActivity's first content child is as tall as the display, and that the caption
 * animates with main-looper time and stops after the activity is destroyed.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SplashViewTest {

    /** Records what the view draws. */
    static class Recorder extends Canvas {
        int mTiles;
        List<String> mTexts = new ArrayList<>();

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
            mTiles++;
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            mTexts.add(text);
        }
    }

    static Recorder draw(SplashView view) {
        Recorder canvas = new Recorder();
        view.draw(canvas);
        return canvas;
    }

    @Test
    public void squarishDisplaysGetFourTilesTallOnesSix() {
        // A 600x800dp display is expected to get 4 tiles, and a 360x800dp one to get 6.
        RuntimeEnvironment.setQualifiers("w600dp-h800dp");
        assertEquals(4, draw(new SplashView(RuntimeEnvironment.getApplication())).mTiles);
        RuntimeEnvironment.setQualifiers("w360dp-h800dp");
        assertEquals(6, draw(new SplashView(RuntimeEnvironment.getApplication())).mTiles);
    }

    @Test
    public void theSplashIsAsTallAsTheDisplay() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels, content.getChildAt(0).getHeight());
    }

    @Test
    public void theLoadingCaptionsDotsCycleOnceASecond() {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = controller.get();
        SplashView view = (SplashView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        List<String> captions = new ArrayList<>();
        // One draw is taken per second of looper time. Across five seconds the dots go from none
        // to three, then wrap back to none.
        for (int second = 0; second < 5; second++) {
            captions.addAll(draw(view).mTexts);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertEquals(List.of("Loading", "Loading.", "Loading..", "Loading...", "Loading"), captions);

        // After destroy, another second of looper time leaves the caption unchanged, so the
        // animation no longer advances.
        controller.pause().stop().destroy();
        captions = draw(view).mTexts;
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(captions, draw(view).mTexts);
    }
}
