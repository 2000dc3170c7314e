package kr.co.obririo.obririo;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProductInfoTest {

	@Test
	public void noBarcodeClosesTheScreen() {
		assertTrue(Robolectric.buildActivity(ProductInfo.class, intent()).setup().get().isFinishing());
	}

	static Intent intent() {
		return new Intent(RuntimeEnvironment.getApplication(), ProductInfo.class);
	}
}
