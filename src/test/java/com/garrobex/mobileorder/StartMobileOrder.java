package com.garrobex.mobileorder;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here (README "Starting the app"):
 * mvn -q test -Dtest=StartMobileOrder
 * MobileOrderApp and MobileOrder start on the sample data (SampleData); the main screen is written
 * to target/mobileorder.png and its visible texts are printed. Not part of the test run (the name
 * matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMobileOrder {

	// The host binds the services the manifest declares, as Android does, so the SDM that
	// MobileOrder starts gets its services.
	@BeforeClass
	public static void bindRealServices() {
		System.setProperty("robolectric.bindRealServices", "true");
	}

	@AfterClass
	public static void bindNoServices() {
		System.clearProperty("robolectric.bindRealServices");
	}

	@Test
	public void start() throws Exception {
		SampleData.install();
		MobileOrder mo = Robolectric.buildActivity(MobileOrder.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View root = mo.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/mobileorder.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Mobile Order started: " + png.getAbsolutePath());
		printTexts(root);
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() : ((TextView) view).getHint();
			if (text != null && text.length() > 0)
				System.out.println("  " + view.getClass().getSimpleName() + ": " + text);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
