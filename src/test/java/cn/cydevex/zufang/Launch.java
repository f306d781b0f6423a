package cn.cydevex.zufang;

import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * The start: runs the app as Android starts it, with Robolectric as the host, against the service
 * stand-ins; prints the texts on the screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		TestEnv.service();
		ActivityMain main = TestEnv.startMain().get();
		View root = main.getWindow().getDecorView();
		// Without a measure and layout the decor view keeps a zero size and draws nothing. 480x800
		// matches the bitmap below.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		for (String text : TestEnv.texts(root))
			System.out.println(text);
		Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bmp));
		// The path is relative to the working directory. The target directory must exist, or
		// FileOutputStream throws.
		try (FileOutputStream os = new FileOutputStream("target/screen.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("screenshot: target/screen.png");
	}
}
