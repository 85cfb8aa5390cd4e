/*
 * Opens the Weex-based screens, WeexActivity, TranslucentActivity and
 * TranslucentWithHeightActivity, under Robolectric from the stages of a settings resource. open()
 * builds a worker whose httpProxy setting is that resource. WeexCalls.stageIntent then registers
 * the Weex routes, runs the dispatcher and returns the started intent. Options can follow the
 * stage name as a query or be put in the extras. Rendering finishes off the main thread, so
 * awaitThat idles through AppLauncher until a condition holds or about 5 s pass.
 */
package tech.belnevex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import tech.belnevex.core.weexsupport.WeexCalls;
import worker.Environ;
import worker.Worker;

/** The Weex page screens, opened from the stages of src/test/resources/worker/screens.json. */
@RunWith(RobolectricTestRunner.class)
public class WeexScreensTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void keepTheActivityStackAsTheEngineDoes() {
        // Registered on the application before each test, so every screen created in the test
        // passes through these callbacks.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new LifecycleCallbacks(null));
    }

    @Test
    public void aWeexPageShowsItsPlaceholderUntilItRendersAndBackClosesIt() throws Exception {
        Intent opened = open("page");
        // The activity is only created, not started, so the placeholder (the second child of
        // content) is still there to check.
        ActivityController<WeexActivity> controller = Robolectric.buildActivity(WeexActivity.class, opened).create();
        WeexActivity page = controller.get();
        ViewGroup content = page.findViewById(android.R.id.content);
        assertNotNull("the placeholder image", ((ImageView) content.getChildAt(1)).getDrawable());
        // The status bar is white with dark icons, which shows as SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        // in the decor view's visibility.
        assertEquals(Color.WHITE, page.getWindow().getStatusBarColor());
        assertTrue("dark icons", (page.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);

        // Starting the page lets it render; once it has rendered, the placeholder is removed,
        // leaving one child.
        controller.start().resume().visible();
        awaitThat(() -> content.getChildCount() == 1);
        assertEquals("the placeholder is gone", 1, content.getChildCount());
        assertEquals("A Weex page", pageText(content.getChildAt(0)));

        // Back closes the page; after 100 ms of idling, the context for its extras is gone from
        // the pool.
        page.onBackPressed();
        AppLauncher.idle(100);
        assertTrue(page.isFinishing());
        assertNull("the context is released", ContextPool.sharedPool().get(opened.getExtras()));
    }

    @Test
    public void aTranslucentPageIsLaidOutByItsMode() throws Exception {
        // Each mode is passed as x-pluginmodule in the stage query.
        String[] modes = {"bottom", "top", "transparent", "full"};
        // Expected top, height and background colour for each mode in the 470 px-high content.
        // Bottom sits at 188 with height 282 (188 + 282 = 470, and 282 is 60% of 470). Top starts
        // at 0 with the same height. Transparent and full fill all 470 px on a transparent
        // background.
        int[][] topHeightColour = {{188, 282, Color.WHITE}, {0, 282, Color.WHITE}, {0, 470, Color.TRANSPARENT}, {0, 470, Color.TRANSPARENT}};
        for (int i = 0; i < modes.length; i++) {
            TranslucentActivity page = Robolectric.buildActivity(TranslucentActivity.class,
                    open("overlay?x-pluginmodule=" + modes[i])).setup().get();
            ViewGroup content = page.findViewById(android.R.id.content);
            awaitThat(() -> content.getChildCount() == 1);
            View root = content.getChildAt(0);
            assertEquals(modes[i], topHeightColour[i][0], root.getTop());
            assertEquals(modes[i], topHeightColour[i][1], root.getHeight());
            assertEquals(modes[i], topHeightColour[i][2], ((ColorDrawable) root.getBackground()).getColor());
            boolean dim = (page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0;
            // Only the first two modes, bottom and top, dim what lies behind the window.
            assertEquals(modes[i], i < 2, dim);
            assertEquals(modes[i], "A Weex page", pageText(root));
        }
    }

    @Test
    public void aHeightScaledPageShowsItsPlaceholderThenThePageInItsShareOfTheScreen() throws Exception {
        ActivityController<TranslucentWithHeightActivity> controller =
                Robolectric.buildActivity(TranslucentWithHeightActivity.class, open("sheet")).create();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        assertNotNull("the placeholder image", ((ImageView) content.getChildAt(1)).getDrawable());

        controller.start().resume().visible();
        awaitThat(() -> content.getChildCount() == 1);
        assertEquals("the placeholder is gone", 1, content.getChildCount());
        // 329 px is 70% of 470, and the free 141 px lie above it: 470 - 329 = 141.
        assertEquals("30% of 470 px left free", 329, content.getChildAt(0).getHeight());
        assertEquals("the free share at the top", 141, content.getChildAt(0).getTop());
        assertEquals("A Weex page", pageText(content.getChildAt(0)));
    }

    @Test
    public void anOptionInTheExtrasComesBeforeTheStagesAndAHeightScaleIsRounded() throws Exception {
        // With x-heightScale 70% in the extras, the container's layout height is 141 px (30% of
        // 470) against 329 px for the stage's own setting, so the extra is taken over the stage's.
        Intent opened = open("sheet").putExtra("x-heightScale", "70%");
        TranslucentWithHeightActivity page = Robolectric.buildActivity(TranslucentWithHeightActivity.class, opened).create().get();
        View container = ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("30% of 470 px", 141, container.getLayoutParams().height);
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void aPlaceholderImageStaysWithinItsMaximumInPixelsAndALogoIsSizedInDp() throws Exception {
        // the screen is 480 x 705 px, the image 600 x 400
        assertEquals(480, placeholder("x-placeholderImageWidth", "1000", "x-placeholderImageHeight", "1000").getWidth());
        // Both bounds at 300: the 600 x 400 image scales by 0.5 to 300 x 200 and keeps its ratio.
        // With bounds of 1000, the width is held to the screen's 480.
        ImageView bounded = placeholder("x-placeholderImageWidth", "300", "x-placeholderImageHeight", "300");
        assertEquals(300, bounded.getWidth());
        assertEquals(200, bounded.getHeight());

        // As a logo the sizes are in dp. At hdpi (1.5 px per dp), 40 x 30 dp gives 60 x 45 px,
        // centred at (480 - 60) / 2 = 210. Its bottom margin of 10 dp = 15 px puts the bottom at
        // 705 - 15 = 690.
        ImageView logo = placeholder("x-placeholderIsLogo", "true", "x-placeholderLogoWidthDP", "40",
                "x-placeholderLogologoHeighDP", "30", "x-placeholderLogoBottomMarginDP", "10");
        assertEquals(60, logo.getWidth());
        assertEquals(45, logo.getHeight());
        assertEquals("centred", 210, logo.getLeft());
        assertEquals("15 px above the bottom", 690, logo.getBottom());
    }

    @Test
    public void aBundleThatCantBeReadIsTriedAgainEvery200MsUntilItCan() throws Exception {
        // The bundle file doesn't exist yet; __Path is replaced with its URI.
        File bundle = new File(folder.getRoot(), "late.js");
        Intent opened = open("page").putExtra("__Path", bundle.toURI().toString());
        WeexActivity page = Robolectric.buildActivity(WeexActivity.class, opened).setup().get();
        ViewGroup content = page.findViewById(android.R.id.content);
        ViewGroup root = (ViewGroup) content.getChildAt(0);
        // Each failed read puts a new view in root; collecting the distinct first children counts
        // the tries, and the wait lasts until there are three.
        Set<View> tries = new HashSet<>();
        awaitThat(() -> tries.add(root.getChildAt(0)) && tries.size() >= 3);
        assertEquals("the placeholder is gone", 1, content.getChildCount());
        assertTrue("a try each 200 ms", tries.size() >= 3);
        // Only the latest try's view is kept in root.
        assertEquals("each try takes the last one's place", 1, root.getChildCount());

        File written = folder.newFile();
        Files.write(written.toPath(), "late".getBytes(StandardCharsets.UTF_8));
        // The move is atomic so that a try never reads the file half-written.
        Files.move(written.toPath(), bundle.toPath(), StandardCopyOption.ATOMIC_MOVE);
        // Once the bundle can be read, the latest try's view gets content, and its text is the
        // file's contents.
        awaitThat(() -> ((ViewGroup) root.getChildAt(root.getChildCount() - 1)).getChildCount() == 1);
        assertEquals("late", pageText(root.getChildAt(root.getChildCount() - 1)));
    }

    @Test
    public void aScreenTheSystemDestroysIsReleasedAndMadeAgainFromItsContext() throws Exception {
        // Each of the three screen classes opens the stage named missing, whose page keeps being
        // tried again until the screen is destroyed.
        for (Class<? extends Activity> screen : List.of(WeexActivity.class, TranslucentActivity.class, TranslucentWithHeightActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, open("missing")).setup();
            ViewGroup root = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
            // Waits until the placeholder is gone and only root is left in content.
            awaitThat(() -> ((ViewGroup) root.getParent()).getChildCount() == 1);
            controller.recreate();
            AppLauncher.idle(500);
            // After recreation the old root's tries stop and its views are removed, while the new
            // activity stays open.
            assertEquals(screen.getSimpleName() + " stops trying", 0, root.getChildCount());
            assertFalse(screen.getSimpleName() + " made again", controller.get().isFinishing());
        }
    }

    @Test
    public void aSkeletonImageThatArrivesAfterThePageClosedIsDropped() throws Exception {
        // The skeleton image is requested while the page starts; finishing at once and then idling
        // 1 s checks that its late arrival throws nothing.
        WeexActivity page = Robolectric.buildActivity(WeexActivity.class, open("page?x-skeletonImage=passguard_key.png")).create().start().get();
        page.finish();
        AppLauncher.idle(1000);
    }

    @Test
    public void aContextWhosePageWasCollectedFinishesWithoutIt() throws Exception {
        Intent opened = open("page");
        Robolectric.buildActivity(WeexActivity.class, opened).create();
        // The pooled context holds its activity in mActivity; clearing that as if the page were
        // collected, then finishing the context, must not throw.
        ContextPool.MADContext context = ContextPool.sharedPool().get(opened.getExtras());
        context.mActivity.clear();
        context.finish();
    }

    @Test
    public void anInvalidCertificateBlocksTheAppWithADialogAndIsNotTriedAgain() throws Exception {
        WeexActivity page = Robolectric.buildActivity(WeexActivity.class, open("page")).setup().get();
        ViewGroup content = page.findViewById(android.R.id.content);
        awaitThat(() -> content.getChildCount() == 1);
        // Code -1 with this message shows a dialog that can't be cancelled, carries the same
        // message and has a single positive button with the label the test expects.
        page.onException(null, "-1", "通讯异常,证书不合法");
        AppLauncher.idle(500);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("通讯异常,证书不合法", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("退出", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // 85% of the 320 px-wide default screen is 272 px.
        assertEquals("85% of the screen", 272, dialog.getWindow().getAttributes().width);
        // Still one view in root: no new try followed the error.
        assertEquals("no new try", 1, ((ViewGroup) content.getChildAt(0)).getChildCount());
    }

    @Test
    public void withFixedHeightAPageIsCutToTheSpaceAboveTheKeyboardButNeverGrows() throws Exception {
        // x-fixedHeight=yes in the query makes the container follow the visible height.
        TranslucentWithHeightActivity page = Robolectric.buildActivity(TranslucentWithHeightActivity.class,
                open("sheet?x-fixedHeight=yes")).setup().get();
        View container = ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // The container keeps its 329 px when 340 px are visible, shrinks to 200 when 200 px are
        // visible, and returns to 329 (not 470) when the whole screen is visible.
        assertEquals(329, keyboardLeaves(page, 340, container));
        assertEquals(200, keyboardLeaves(page, 200, container));
        assertEquals(329, keyboardLeaves(page, 470, container));
    }

    @Test
    public void aScreenOpenedWithoutAContextFinishes() {
        // Built with no intent, so there is no context id, and each screen finishes during create.
        assertTrue(Robolectric.buildActivity(WeexActivity.class).create().get().isFinishing());
        assertTrue(Robolectric.buildActivity(TranslucentActivity.class).create().get().isFinishing());
        assertTrue(Robolectric.buildActivity(TranslucentWithHeightActivity.class).create().get().isFinishing());
    }

    /** The height the container takes when a keyboard leaves the given height of the screen visible. */
    private static int keyboardLeaves(android.app.Activity page, int visible, View container) {
        // Shrinking the display and dispatching a global layout is how a keyboard's effect is
        // produced here.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(visible);
        page.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        return container.getLayoutParams().height;
    }

    /** Lets the main thread and the render threads work until done holds, 5 s at most. */
    private static void awaitThat(BooleanSupplier done) throws InterruptedException {
        // 100 rounds of 50 ms bound the wait to about 5 s; on timeout it returns quietly and
        // leaves the caller's assertion to fail.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            AppLauncher.idle(50);
        }
    }

    /** Opens the stage as the engine does: the worker's event goes to the dispatcher, which starts the screen. */
    private Intent open(String action) throws Exception {
        Environ env = Worker.newEnviron();
        env.setEnv("httpProxy", getClass().getResource("/worker/screens.json").toString());
        // stageIntent sets up Weex, the router and the dispatcher, launches action on a new worker
        // and returns the intent that was started.
        return WeexCalls.stageIntent(env, action);
    }

    /** The placeholder of the page stage opened with these options in its extras, laid out on the screen. */
    private ImageView placeholder(String... options) throws Exception {
        Intent opened = open("page");
        // Options come in name, value pairs.
        for (int i = 0; i < options.length; i += 2) {
            opened.putExtra(options[i], options[i + 1]);
        }
        WeexActivity page = Robolectric.buildActivity(WeexActivity.class, opened).create().get();
        // Laid out so that the placeholder's width, height and position can be read.
        AppLauncher.layOut(page);
        return (ImageView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(1);
    }

    private static String pageText(View root) {
        // Follows first children down until it reaches a TextView.
        while (!(root instanceof TextView)) {
            root = ((ViewGroup) root).getChildAt(0);
        }
        String text = ((TextView) root).getText().toString();
        // Keeps what follows the first line break, trimmed; with no line break, indexOf gives -1
        // and the whole text is kept.
        return text.substring(text.indexOf('\n') + 1).trim();
    }
}
