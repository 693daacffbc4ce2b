package telvetro.toolbox.magnifier;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: does the host's part as Android would (a back camera with zoom and a
 * torch, the permissions, the sound, the surface), launches MagnifierAct by its launcher intent,
 * prints which controls show and writes a picture of the screen to target/magnifier.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MagnifierStart {
	@Test
	public void start() throws Exception {
		MagnifierActTest.host(true);
		MagnifierAct act = MagnifierActTest.launch(MagnifierActTest.ALL).get();
		for (int id : new int[] {R.id.magnifier_act_sb_zoom_control, R.id.magnifier_act_btn_auto_focus,
				R.id.magnifier_act_btn_flash, R.id.magnifier_act_btn_pause, R.id.magnifier_act_btn_capture}) {
			System.out.println(act.getResources().getResourceEntryName(id) + (act.findViewById(id).isShown() ? ": shown" : ": hidden"));
		}
		System.out.println("zoom: 0.." + ((SeekBar) act.findViewById(R.id.magnifier_act_sb_zoom_control)).getMax());
		System.out.println("banner views: " + ((ViewGroup) act.findViewById(R.id.bottom_layout)).getChildCount());

		View screen = act.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/magnifier.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: target/magnifier.png");
	}
}
