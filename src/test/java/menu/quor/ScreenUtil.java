/*
 * Gives LaunchRun two helpers. One decides whether Robolectric's native graphics can run on this
 * OS and CPU, unless the user opts out. The other pair writes a view as a PNG and prints the text
 * of every visible TextView in a view tree, indented by depth. Everything is static, and the
 * private constructor keeps the class from being instantiated.
 */
package menu.quor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/** Helpers shared by the screenshot test and the launcher. */
final class ScreenUtil {
    private ScreenUtil() {}

    /** True where Robolectric's native graphics runtime (nativeruntime-dist-compat 1.0.19) has a binary. */
    static boolean nativeGraphicsAvailable() {
        // os.name and os.arch are lower-cased so that the contains and equals checks below ignore
        // case.
        String os = System.getProperty("os.name").toLowerCase();
        String arch = System.getProperty("os.arch").toLowerCase();
        boolean x64 = arch.equals("amd64") || arch.equals("x86_64");
        boolean arm = arch.equals("aarch64") || arch.equals("arm64");
        // Native graphics are allowed on Linux x64, on macOS x64 or ARM, and on Windows x64 only.
        return (os.contains("linux") && x64) || (os.contains("mac") && (x64 || arm))
                || (os.contains("windows") && x64);
    }

    /** Native graphics unless unavailable or disabled with -Dlauncher.graphics=legacy. */
    static boolean useNativeGraphics() {
        return nativeGraphicsAvailable() && !"legacy".equals(System.getProperty("launcher.graphics"));
    }

    static void writePng(View view, File file) throws IOException {
        // The bitmap takes the view's current laid-out size. Bitmap.createBitmap throws
        // IllegalArgumentException for a zero width or height, so the view must already be laid
        // out.
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bmp));
        File parent = file.getAbsoluteFile().getParentFile();
        // Missing parent directories are created, so nested paths such as target/screenshots work
        // on a clean checkout.
        if (parent != null) parent.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void dumpVisibleTexts(View v, PrintStream out, int depth) {
        // A hidden view, or one with no on-screen area, returns before the recursion, so its whole
        // subtree is skipped as well.
        if (!v.isShown() || !v.getGlobalVisibleRect(new android.graphics.Rect())) return;
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            CharSequence text = tv.getText();
            // Every EditText subclass is reported as EditText; other views use their own simple
            // class name.
            String kind = v instanceof EditText ? "EditText" : v.getClass().getSimpleName();
            // Shows the text when there is some, otherwise the hint. An empty text with a null
            // hint prints nothing.
            if (text != null && text.length() > 0) {
                out.println("  ".repeat(depth) + kind + ": " + text);
            } else if (tv.getHint() != null) {
                out.println("  ".repeat(depth) + kind + " (hint): " + tv.getHint());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Each level of nesting adds two spaces of indent.
            for (int i = 0; i < g.getChildCount(); i++) dumpVisibleTexts(g.getChildAt(i), out, depth + 1);
        }
    }
}
