/*
 * Prints what the ProductInfo screen shows for the barcode given as a system property, using
 * ProductInfoTest's helpers. If the screen closes at once it says so; otherwise it waits for the
 * progress dialog, then prints each view's visibility and its text and colour, or whether it holds
 * an image.
 */
package kr.co.obririo.obririo;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The start command, run by name: mvn -q test -Dtest=ShowProduct -Dbarcode=CODE */
@RunWith(RobolectricTestRunner.class)
public class ShowProduct {

	@Test
	public void show() throws Exception {
		String barcode = System.getProperty("barcode");
		ProductInfo a = Robolectric.buildActivity(ProductInfo.class,
				ProductInfoTest.intent().putExtra(ProductInfo.KEY_BARCODE, barcode)).setup().get();
		if (a.isFinishing()) {
			System.out.println("The screen closed.");
			return;
		}
		ProductInfoTest.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 60000);
		// The condition never holds, so this runs looper tasks for the full two seconds.
		ProductInfoTest.idleUntil(() -> false, 2000); // lets the photos and recommendations arrive
		for (int id : new int[] {R.id.product, R.id.name, R.id.ingredients, R.id.header, R.id.rec, R.id.rec1, R.id.rec2, R.id.rec3}) {
			View v = a.findViewById(id);
			// Masking drops the alpha so the colour prints as six hex digits.
			System.out.println(a.getResources().getResourceEntryName(id) + (v.isShown() ? ", shown: " : ", hidden: ")
					+ (v instanceof TextView t ? t.getText() + String.format(" (#%06X)", t.getCurrentTextColor() & 0xFFFFFF)
					: ((ImageView) v).getDrawable() == null ? "no image" : "image"));
		}
	}
}
