package com.massijoyeria.tvpublicidad;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.update.CatalogLoadTask;
import app.update.CatalogPageTask;
import app.update.LayoutChangeListener;
import app.update.MediaItem;
import app.update.PlaybackStep;
import app.update.Playlist;
import app.update.PreparedListener;
import app.update.SurfaceListener;
import app.update.ViewUpdateTask;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Images with overlays, videos with transitions and catalogs, each played from a synced channel. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * A format string that takes a channel name and a transition style. All three items use the
     * same files, and the second clip has a text layer shown for its first 2000 ms.
     */
    static final String VIDEOS = "{\"channel\":\"%s\",\"transitionStyle\":\"%s\",\"transitionMs\":500,\"volume\":40,\"items\":["
            + "{\"id\":\"v1\",\"type\":\"video\",\"title\":\"Uno\",\"url\":\"video.mp4\"},"
            + "{\"id\":\"v2\",\"type\":\"video\",\"title\":\"Dos\",\"url\":\"video.mp4\",\"layers\":[{\"type\":\"text\",\"text\":\"Segundo clip\",\"endMs\":2000}]},"
            + "{\"id\":\"i\",\"type\":\"image\",\"url\":\"portada.png\"}]}";

    @After
    public void tearDown() {
        Host.stop();
    }

    /**
     * Moves the main looper's clock by ms and runs whatever falls due, without the real-time wait
     * of Host.runUntil.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void imagesShowWithTheirOverlaysThenTheNextFollows() throws Exception {
        // The first image carries a timed text layer with its own font, colour and entrance, plus
        // an image layer at x 50 with width 20. The second image has no layers and no fit.
        Host.channel("imagenes", "{\"channel\":\"imagenes\",\"items\":[{\"id\":\"a\",\"type\":\"image\",\"url\":\"portada.png\","
                + "\"durationSeconds\":5,\"fit\":\"contain\",\"layers\":[{\"type\":\"text\",\"text\":\"Bienvenidos\",\"endMs\":2000,"
                + "\"fontFamily\":\"cinzel\",\"fontItalic\":true,\"color\":\"#112233\",\"enter\":\"slide_up\"},"
                + "{\"type\":\"image\",\"url\":\"logo.png\",\"x\":50,\"width\":20}]},"
                + "{\"id\":\"b\",\"type\":\"image\",\"url\":\"portada.png\",\"durationSeconds\":5}]}");
        MainActivity activity = Host.synced("imagenes");
        // At first both layers are shown, the text first and then the image.
        assertTrue(Host.waitFor(activity, () -> activity.frameBitmap != null && activity.contentLayer.getChildCount() == 2));
        assertEquals(ImageView.ScaleType.CENTER_INSIDE, activity.frameView.getScaleType());
        TextView text = (TextView) activity.contentLayer.getChildAt(0);
        assertEquals("Bienvenidos", text.getText().toString());
        assertEquals(0xFF112233, text.getCurrentTextColor());
        assertTrue(activity.contentLayer.getChildAt(1) instanceof ImageView);
        // x 50 puts the logo's left edge at half the stage width.
        assertEquals(activity.stage.getWidth() / 2, ((android.widget.FrameLayout.LayoutParams) activity.contentLayer.getChildAt(1).getLayoutParams()).leftMargin);
        // After 2000 ms the text layer is removed and only the logo is left.
        assertTrue(Host.waitFor(activity, () -> activity.contentLayer.getChildCount() == 1));
        assertTrue(Host.waitFor(activity, () -> activity.playlistIndex == 1 && activity.frameBitmap != null));
        // The second image has no fit, so it is cropped to fill.
        assertEquals(ImageView.ScaleType.CENTER_CROP, activity.frameView.getScaleType());
    }

    @Test
    public void brokenImagesStaleResultsAnimationsAndOrientation() throws Exception {
        Host.channel("roto-img", "{\"channel\":\"roto-img\",\"items\":[{\"id\":\"r\",\"type\":\"image\",\"title\":\"Rota\",\"url\":\"portada.png\"},"
                + "{\"id\":\"b\",\"type\":\"image\",\"url\":\"portada.png\"}]}");
        MainActivity activity = Host.synced("roto-img");
        // The cached picture can no longer be read when its turn comes again.
        activity.currentPlaylist.items.get(0).cachedFile.delete();
        // Item 0 is replayed after its file has been deleted. A toast names the item, and playback
        // moves on to the next.
        activity.playItem(0, true);
        assertTrue(Host.waitFor(activity, () -> Host.toasted("No fue posible abrir la imagen “Rota”.")));
        assertTrue(Host.waitFor(activity, () -> activity.playlistIndex == 1 && activity.frameBitmap != null));

        Bitmap stale = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        Bitmap shown = activity.frameBitmap;
        // A result tagged with an older token is not shown: its bitmap is recycled and the current
        // one is kept.
        new ViewUpdateTask(activity, activity.transitionToken - 1, stale, activity.currentItem(), 2).run();
        assertTrue(stale.isRecycled());
        assertSame(shown, activity.frameBitmap);

        View view = new View(activity);
        // slide_up starts 60 dp lower and transparent, then after 600 ms of looper time rests in
        // place, fully opaque. slide_left on exit ends 60 dp to the left and transparent. reveal
        // starts at zero horizontal scale.
        activity.animateTransition(view, "slide_up", true, 500);
        assertEquals(activity.dp(60), view.getTranslationY(), 0.5f);
        assertEquals(0f, view.getAlpha(), 0f);
        idle(600);
        assertEquals(0f, view.getTranslationY(), 0f);
        assertEquals(1f, view.getAlpha(), 0f);
        activity.animateTransition(view, "slide_left", false, 500);
        idle(600);
        assertEquals(-activity.dp(60), view.getTranslationX(), 0.5f);
        assertEquals(0f, view.getAlpha(), 0f);
        activity.animateTransition(view, "reveal", true, 500);
        assertEquals(0f, view.getScaleX(), 0f);

        // portrait_left rotates the stage by -90 degrees and sets its width to the root's height.
        activity.applyOrientation("portrait_left");
        assertEquals(-90f, activity.stage.getRotation(), 0f);
        assertEquals(activity.rootLayout.getHeight(), activity.stage.getLayoutParams().width);
        activity.orientation = "portrait_right";
        // A layout change of the root applies the stored orientation again.
        new LayoutChangeListener(activity).onLayoutChange(activity.rootLayout, 0, 0, 10, 20, 0, 0, 20, 10);
        assertEquals(90f, activity.stage.getRotation(), 0f);
        // An unknown orientation falls back to landscape with no rotation.
        activity.applyOrientation("upside_down");
        assertEquals("landscape", activity.orientation);
        assertEquals(0f, activity.stage.getRotation(), 0f);
    }

    @Test
    public void videosCrossfadeIntoThePreloadedNext() throws Exception {
        Host.channel("videos", String.format(VIDEOS, "videos", "fade"));
        MainActivity activity = Host.synced("videos");
        MediaPlayer first = activity.mainPlayer;
        assertTrue(Host.waitFor(activity, () -> first.isPlaying()));
        // Volume 40 in the list reaches the player as 0.4.
        assertEquals(0.4f, shadowOf(first).getLeftVolume(), 0.001f);
        // Once the first frame is reported by hand, the fade layer goes away and the next item is
        // preloaded.
        Host.renderFirstFrame(first);
        assertTrue(Host.waitFor(activity, () -> activity.fadeLayer.getVisibility() == View.GONE && activity.preloadReady));
        MediaPlayer second = activity.preloadPlayer;
        assertEquals(1, activity.preloadIndex);

        // The advance comes transitionMs before the end, and the preload crossfades in.
        assertTrue(Host.waitFor(activity, () -> activity.playlistIndex == 1));
        // On the advance, the preloaded player becomes the main one while the old one is held as
        // fading.
        assertSame(second, activity.mainPlayer);
        assertSame(first, activity.fadingPlayer);
        assertTrue(activity.transitioning);
        Host.renderFirstFrame(second);
        assertTrue(Host.waitFor(activity, () -> !activity.transitioning));
        assertNull(activity.fadingPlayer);
        // When the transition ends, the fading player is cleared and view A is the one showing.
        assertEquals(1f, activity.videoViewA.getAlpha(), 0f);
        assertEquals(0f, activity.videoViewB.getAlpha(), 0f);
        assertEquals(0.4f, shadowOf(second).getLeftVolume(), 0.001f);
        // The layer timed 0 to 2000 ms counts from the clip's start, not from the crossfade's end.
        assertEquals(1, activity.contentLayer.getChildCount());
        assertTrue(Host.waitFor(activity, () -> activity.contentLayer.getChildCount() == 0));
        assertTrue(second.getCurrentPosition() < 2100);
        // The image item plays with no video player.
        assertTrue(Host.waitFor(activity, () -> activity.playlistIndex == 2 && activity.mainPlayer == null));
    }

    @Test
    public void cutStaleStepsAndFailures() throws Exception {
        Host.channel("corte", String.format(VIDEOS, "corte", "cut"));
        MainActivity activity = Host.synced("corte");
        // With cut the transition takes 0 ms. The outgoing player is still held until the incoming
        // one reports its first frame.
        assertEquals(0L, activity.transitionDurationMs());
        Host.renderFirstFrame(activity.mainPlayer);
        assertTrue(Host.waitFor(activity, () -> activity.playlistIndex == 1 && activity.fadingPlayer != null));
        MediaPlayer incoming = activity.mainPlayer;
        // A step of an older transition changes nothing.
        new PlaybackStep(activity, activity.transitionToken - 1, incoming, activity.videoViewA, activity.videoViewB, 2).run();
        assertNotNull(activity.fadingPlayer);
        Host.renderFirstFrame(incoming);
        idle(1);
        assertNull(activity.fadingPlayer);
        assertFalse(activity.transitioning);

        // A preload finishing for an older transition is released.
        MediaPlayer late = new MediaPlayer();
        // A preload that finishes for an older transition is released, and the preload index goes
        // back to -1.
        activity.preloadPlayer = late;
        activity.preloadIndex = 2;
        new PreparedListener(activity, activity.transitionToken - 1, 2).onPrepared(late);
        assertNull(activity.preloadPlayer);
        assertEquals(-1, activity.preloadIndex);

        // An error from the playing clip shows a toast naming it.
        shadowOf(activity.mainPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle(1);
        assertTrue(Host.toasted("El video “Dos” no pudo reproducirse."));
        // A lost surface releases the player drawing to it.
        new SurfaceListener(activity, activity.videoViewA).onSurfaceTextureDestroyed(null);
        // Losing view A's surface releases the main player, which draws to it.
        assertNull(activity.mainPlayer);
    }

    @Test
    public void aSingleVideoLoops() throws Exception {
        Host.channel("uno", "{\"channel\":\"uno\",\"items\":[{\"id\":\"v\",\"type\":\"video\",\"url\":\"video.mp4\"}]}");
        MainActivity single = Host.synced("uno");
        assertTrue(Host.waitFor(single, () -> single.mainPlayer != null && single.mainPlayer.isPlaying()));
        // A list with one video loops that player instead of advancing.
        assertTrue(single.mainPlayer.isLooping());
    }

    @Test
    public void catalogShowsItsProductPagesOnTheTheme() throws Exception {
        // Five products, each with an image named after it. The toast expected below shows that at
        // least one of these images could not be had.
        StringBuilder products = new StringBuilder();
        String[] images = {"anillo", "collar", "reloj", "pulsera", "falta"};
        for (String image : images) {
            products.append(products.length() == 0 ? "" : ",").append("{\"id\":\"").append(image).append("\",\"title\":\"")
                    .append(image).append("\",\"price\":\"$ 1\",\"imageUrl\":\"").append(image).append(".png\"}");
        }
        Host.channel("vitrina", "{\"channel\":\"vitrina\",\"items\":[{\"id\":\"c\",\"type\":\"catalog\",\"durationSeconds\":4,"
                + "\"layoutCount\":4,\"pageCount\":1,\"catalogTheme\":\"pine\",\"showPrice\":false,\"products\":[" + products + "]},"
                + "{\"id\":\"b\",\"type\":\"image\",\"url\":\"portada.png\"}]}");
        MainActivity activity = Host.synced("vitrina");
        assertTrue(Host.waitFor(activity, () -> activity.catalogGrid != null));
        assertTrue(Host.toasted("Algunas imágenes de producto no estuvieron disponibles."));
        LinearLayout grid = (LinearLayout) activity.catalogGrid;
        // Layout count 4 gives two rows. In the second row, the second cell holds pulsera, the
        // fourth product, with two children: its image and title, since showPrice is false.
        assertEquals(2, grid.getChildCount());
        LinearLayout cell = (LinearLayout) ((LinearLayout) grid.getChildAt(1)).getChildAt(1);
        assertEquals(2, cell.getChildCount());
        assertEquals("pulsera", ((TextView) cell.getChildAt(1)).getText().toString());
        // The pine theme sets a background on the content layer.
        assertNotNull(activity.contentLayer.getBackground());
        assertTrue(Host.waitFor(activity, () -> activity.playlistIndex == 1 && activity.catalogGrid == null));
    }

    @Test
    public void catalogPagesAreFilledByRepeatingAndColumnsFollowTheCount() throws Exception {
        MainActivity activity = Host.start(true, "https://localhost:1");
        MediaItem entry = Playlist.parse("{\"items\":[{\"type\":\"catalog\",\"layoutCount\":4,\"pageCount\":1,\"products\":["
                + "{\"imageUrl\":\"https://a.example/1.png\"}]}]}").items.get(0);
        ArrayList<Object> items = new ArrayList<>();
        ArrayList<Object> bitmaps = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            items.add(entry.products.get(0));
            bitmaps.add(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        }
        int generation = activity.transitionToken;
        // Five products on pages of four are padded by repeating from the start up to 8, the next
        // multiple of 4, so bitmap 5 is bitmap 0 again. The page is then queued as a frame task.
        new CatalogLoadTask(activity, generation, bitmaps, items, entry, 5).run();
        assertEquals(8, items.size());
        assertSame(bitmaps.get(0), bitmaps.get(5));
        assertTrue(activity.frameRunnables.get(0) instanceof CatalogPageTask);

        // With no bitmaps at all, the catalog shows a toast instead.
        new CatalogLoadTask(activity, activity.transitionToken, new ArrayList<>(), new ArrayList<>(), entry, 1).run();
        assertTrue(Host.toasted("No fue posible abrir las imágenes del catálogo."));

        // Each pair is a layout count and its expected column count, first in landscape, then in
        // portrait.
        int[][] landscape = {{2, 2}, {3, 3}, {4, 2}, {6, 3}, {8, 4}, {10, 5}, {12, 4}};
        int[][] portrait = {{2, 1}, {3, 1}, {4, 2}, {10, 2}, {12, 3}};
        for (int[] row : landscape) assertEquals(row[1], MainActivity.columnsFor(row[0], false));
        for (int[] row : portrait) assertEquals(row[1], MainActivity.columnsFor(row[0], true));
    }
}
