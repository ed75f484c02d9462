package nwk.baseStation.smartrek.providers.node;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class S2ShotTmpTest {
	@Test
	public void shots() throws Exception {
		NwkNode_ReverseOsmosis ro = new NwkNode_ReverseOsmosis();
		shot(NodeScreensTest.open(NodeScreensTest.addNode(41, "Concentrator", ro)), "ro");
		shot(NodeScreensTest.open(NodeScreensTest.addNode(3, "Relay", new NwkNode_TypeRelay())), "relay");
		NwkNode_ReverseOsmosis_Activity a = NodeScreensTest.open(NodeScreensTest.addNode(41, "C2", ro));
		((android.support.v4.widget.DrawerLayout) a.findViewById(nwk.baseStation.smartrek.R.id.ro_drawer_layout)).openDrawer(android.view.Gravity.START);
		org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		shot(a, "rodrawer");
	}

	static void shot(Activity a, String name) throws Exception {
		View v = a.getWindow().getDecorView();
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
		Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream("/tmp/s2/" + name + ".png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}
}
