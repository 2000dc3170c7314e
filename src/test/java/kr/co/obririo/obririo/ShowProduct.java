package kr.co.obririo.obririo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The start command, run by name: mvn -q test -Dtest=ShowProduct -Dbarcode=CODE */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowProduct {

	@Test
	public void show() throws Exception {
		String barcode = System.getProperty("barcode");
		ProductInfo a = barcode == null
				? Robolectric.buildActivity(ProductInfo.class, ProductInfoTest.intent()).setup().get()
				: ProductInfoTest.open(barcode);
		if (a.isFinishing()) {
			System.out.println("The screen closed.");
			return;
		}
		ProductInfoTest.idleUntil(() -> false, 2000); // lets the recommendations arrive
		for (int id : new int[] {R.id.name, R.id.ingredients, R.id.header, R.id.rec, R.id.rec1, R.id.rec2, R.id.rec3}) {
			View v = a.findViewById(id);
			System.out.println(a.getResources().getResourceEntryName(id) + (v.isShown() ? ", shown: " : ", hidden: ")
					+ (v instanceof TextView ? ((TextView) v).getText() : ""));
		}
		View screen = a.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/screen.png");
	}
}
