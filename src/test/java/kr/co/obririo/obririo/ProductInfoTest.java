/*
 * Tests the ProductInfo screen under Robolectric against a running Parse server. Each test stores
 * its products over the REST API through store and post, opens the screen with open, then steps
 * the paused main looper with idleUntil until the expected views appear. Barcodes and product
 * types are random UUIDs, so tests never match each other's products. Photos are PNGs one pixel
 * high, and their width tells which stored product a shown bitmap came from.
 */
package kr.co.obririo.obririo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.*;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseReset;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Needs the server that server/start runs; each test stores its own products. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductInfoTest {

	@After
	public void resetParse() {
		ParseReset.reset();
	}

	@Test
	public void noBarcodeClosesTheScreen() {
		// An intent without KEY_BARCODE is expected to make the screen finish during setup.
		assertTrue(Robolectric.buildActivity(ProductInfo.class, intent()).setup().get().isFinishing());
	}

	@Test
	public void foundProductIsColouredByStatus() throws Exception {
		// Statuses and colours pair by index, so a null status is expected to get the suspicious
		// colour, like Suspicious.
		String[] statuses = {"Non-Haram", "Haram", "Suspicious", null};
		int[] colours = {R.color.nonharam, R.color.haram, R.color.suspicious, R.color.suspicious};
		for (int i = 0; i < 4; i++) {
			// Photo widths 10 to 13 let the width check below tell each iteration's photo apart
			// from earlier ones.
			String barcode = store(statuses[i], null, 1, 10 + i);
			ProductInfo a = open(barcode);
			// Only Non-Haram (i == 0) is expected to show empty ingredients.
			assertShows(a, "Name " + barcode, i == 0 ? "" : "Ingredients " + barcode, colours[i]);
			assertEquals(View.VISIBLE, a.findViewById(R.id.rec).getVisibility());
			// The header is expected only for statuses other than Non-Haram.
			assertEquals(i > 0 ? View.VISIBLE : View.GONE, a.findViewById(R.id.header).getVisibility());
			assertEquals(0, shown(a, R.id.product)); // the photo arrives after the screen stops waiting
			assertTrue(idleUntil(() -> shown(a, R.id.product) == 1, 30000));
			assertEquals(10 + i, photo(a, R.id.product).getWidth());
			// A product with no type is expected to get no clickable recommendation.
			assertFalse(a.findViewById(R.id.rec1).hasOnClickListeners());
		}
	}

	@Test
	public void unknownBarcodeOrNoPhotoShowsThePlaceholder() throws Exception {
		// Covers a barcode never stored and a stored product with photoWidth 0, which has no
		// photo.
		for (String barcode : new String[] {UUID.randomUUID().toString(), store("Non-Haram", null, 1, 0)}) {
			ProductInfo a = open(barcode);
			assertShows(a, a.getString(R.string.oops),
					"Sorry for inconvenience.\nData will be added as soon as possible", R.color.suspicious);
			// sameAs compares pixels, so this checks the placeholder image itself, not just that
			// some image is shown.
			assertTrue(photo(a, R.id.product).sameAs(((BitmapDrawable) a.getDrawable(R.drawable.nodata)).getBitmap()));
		}
	}

	@Test
	public void recommendsMostRequestedNonHaramOfTheTypeWithPhotos() throws Exception {
		// Of the seven products, only the Non-Haram ones of this type with photos qualify: 100
		// (the shown one), 50, 40 and 30 requests. The Haram one, the other type and the
		// photo-less 70 drop out. Leaving out the shown product and sorting by requests gives
		// widths 31, 32 and 33 for rec1 to rec3.
		String type = UUID.randomUUID().toString();
		String shown = store("Non-Haram", type, 100, 20);
		store("Haram", type, 90, 21);
		store("Non-Haram", "other " + type, 80, 22);
		store("Non-Haram", type, 70, 0);
		store("Non-Haram", type, 30, 33);
		store("Non-Haram", type, 50, 31);
		store("Non-Haram", type, 40, 32);
		ProductInfo a = open(shown);
		int[] recs = {R.id.rec1, R.id.rec2, R.id.rec3};
		assertTrue(idleUntil(() -> shown(a, recs) > 0, 30000));
		// Because idleUntil runs one looper task at a time, it stops right after the first
		// recommendation photo is set.
		assertEquals(1, shown(a, recs)); // each photo arrives on its own
		assertTrue(idleUntil(() -> shown(a, recs) == 3, 30000));
		for (int i = 0; i < 3; i++) assertEquals(31 + i, photo(a, recs[i]).getWidth());
	}

	@Test
	public void recommendationOpensItsProduct() throws Exception {
		String type = UUID.randomUUID().toString();
		// The shown product has more requests, so the one other product of the type fills rec1 and
		// rec2 stays empty.
		String shown = store("Non-Haram", type, 2, 40);
		String other = store("Non-Haram", type, 1, 41);
		ProductInfo a = open(shown);
		assertTrue(idleUntil(() -> shown(a, R.id.rec1) == 1, 30000));
		a.findViewById(R.id.rec1).performClick();
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(other, started.getStringExtra(ProductInfo.KEY_BARCODE));
		a.findViewById(R.id.rec2).performClick();
		// Clicking the empty rec2 is still expected to start an activity, but one with no barcode.
		assertNull(shadowOf(a).getNextStartedActivity().getStringExtra(ProductInfo.KEY_BARCODE));
	}

	@Test
	public void optionsMenuIsInflatedButHidden() {
		ProductInfo a = Robolectric.buildActivity(ProductInfo.class, intent()).setup().get();
		RoboMenu menu = new RoboMenu(a);
		// False from onCreateOptionsMenu keeps the menu from being shown.
		assertFalse(a.onCreateOptionsMenu(menu));
		assertFalse(a.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
	}

	static Intent intent() {
		return new Intent(RuntimeEnvironment.getApplication(), ProductInfo.class);
	}

	static ProductInfo open(String barcode) throws InterruptedException {
		ProductInfo a = Robolectric.buildActivity(ProductInfo.class,
				intent().putExtra(ProductInfo.KEY_BARCODE, barcode)).create().get();
		// The newest dialog is taken as the screen's progress dialog. Its closing is treated as
		// the lookup having finished.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(idleUntil(() -> !progress.isShowing(), 60000));
		return a;
	}

	/** Runs the paused main looper task by task, where Parse answers, until the condition holds or time is up. */
	static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
		// The condition is checked before any task runs, so a condition that already holds returns
		// true at once. The 20 ms sleep gives Parse's background threads time to post their
		// results to the looper.
		for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) return false;
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		return true;
	}

	private static void assertShows(ProductInfo a, String name, String ingredients, int colour) {
		TextView nameView = a.findViewById(R.id.name);
		assertEquals(name, nameView.getText().toString());
		assertEquals(ingredients, a.<TextView>findViewById(R.id.ingredients).getText().toString());
		assertEquals(a.getColor(colour), nameView.getCurrentTextColor());
		// The cast assumes the field's background is a plain ColorDrawable and fails the test
		// otherwise.
		assertEquals(a.getColor(colour), ((ColorDrawable) a.findViewById(R.id.field).getBackground()).getColor());
	}

	private static int shown(ProductInfo a, int... ids) {
		int n = 0;
		// Views without a drawable count as not shown.
		for (int id : ids) if (a.<ImageView>findViewById(id).getDrawable() != null) n++;
		return n;
	}

	private static Bitmap photo(ProductInfo a, int id) {
		return ((BitmapDrawable) a.<ImageView>findViewById(id).getDrawable()).getBitmap();
	}

	/** Stores a product, with a photo photoWidth pixels wide unless 0. */
	private static String store(String status, String type, int requests, int photoWidth) throws Exception {
		String barcode = UUID.randomUUID().toString();
		JSONObject product = new JSONObject().put("BarCode", barcode).put("Name", "Name " + barcode)
				.put("Status", status).put("Ingredients", "Ingredients " + barcode).put("requests", requests)
				.put("Product_type", type);
		if (photoWidth > 0) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			// A width-by-1 bitmap keeps the upload small while its width still identifies the
			// product.
			Bitmap.createBitmap(photoWidth, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
			// The files endpoint returns the file's name and url. Tagging that object with __type
			// File makes Parse store it as a file reference in the product.
			product.put("photo", post("files/p.png", "image/png", png.toByteArray()).put("__type", "File"));
		}
		post("classes/Products", "application/json", product.toString().getBytes());
		return barcode;
	}

	private static JSONObject post(String path, String type, byte[] body) throws Exception {
		// The config is read from the working directory on every request, so tests must run from
		// the project root.
		JSONObject config = new JSONObject(Files.readString(Paths.get("server/config.json")));
		HttpURLConnection c = (HttpURLConnection) new URL(config.getString("serverURL") + "/" + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("X-Parse-Application-Id", config.getString("appId"));
		// The master key lets the test write to Products without client permissions.
		c.setRequestProperty("X-Parse-Master-Key", config.getString("masterKey"));
		c.setRequestProperty("Content-Type", type);
		c.getOutputStream().write(body);
		// getInputStream sends the request and throws on an error status, which fails the test.
		return new JSONObject(new String(c.getInputStream().readAllBytes()));
	}
}
