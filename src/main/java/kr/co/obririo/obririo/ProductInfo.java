/*
 * Shows one product looked up by barcode in the Parse "Products" class and colors the screen by
 * its Status, with up to three same-type recommendations below. onCreate reads the barcode extra
 * and starts a background query. Its callback fills the views, then calls getRecommended with the
 * product's type. getRecommended stores the recommended barcodes in bar so onClick can open
 * another instance of this activity for the tapped one. The fields color, status, type and bar are
 * written from these asynchronous callbacks rather than during onCreate itself.
 */
package kr.co.obririo.obririo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

public class ProductInfo extends Activity implements View.OnClickListener{

	/**
	 * Starts as white and is replaced in the query callback by the color matching the product's
	 * status, or by the suspicious color when no product is found.
	 */
	private int color;
	static final String KEY_BARCODE = "barcode";
	private TextView name;
	private ImageView product;
	private TextView rec;
	private TextView ingredients;
	private TextView header;
	private LinearLayout field;
	private String status;
	/**
	 * Barcodes of the recommended products in rec1, rec2, rec3 order; a slot stays null when the
	 * query returns fewer than three rows or has not finished yet.
	 */
	private final String[] bar = new String[3] ;
	/**
	 * Holds the Product_type of the displayed product, read in the query callback and passed to
	 * getRecommended.
	 */
	private String[] type = new String[1];
	
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_info);
		Intent intent = getIntent();
		String barcode = intent.getStringExtra(KEY_BARCODE);
		Log.d("product", String.valueOf(barcode));
		
		// A missing extra, including the null barcode that onClick can send, makes the activity
		// finish immediately.
		if (barcode != null) {
			// The dialog is indeterminate and is dismissed at the end of the callback on both the
			// found and not-found paths.
			final ProgressDialog progress =ProgressDialog.show(ProductInfo.this,"Loading", "Please, wait", true);
			product = (ImageView) findViewById(R.id.product);
			name = (TextView) findViewById(R.id.name);
			field = (LinearLayout) findViewById(R.id.field);
			ingredients = (TextView) findViewById(R.id.ingredients);
			header = (TextView) findViewById(R.id.header);
			ingredients.setTextColor(getResources().getColor(R.color.white));
			rec = (TextView) findViewById(R.id.rec);
			color = getResources().getColor(R.color.white);
			
			// Only rows that have a photo can match, so a product stored without a photo is shown
			// as missing data.
			ParseQuery<ParseObject> query = ParseQuery.getQuery("Products"); 
			query.whereEqualTo("BarCode", barcode);
			query.whereExists("photo");
			
			query.getFirstInBackground(new GetCallback<ParseObject>(){
				@TargetApi(Build.VERSION_CODES.LOLLIPOP)
				@Override
				public void done(ParseObject product, ParseException e) {
					// Parse gives a null object when nothing matches, so this placeholder branch
					// also covers query failures.
					if (product == null) {
						Log.d("product", "No data.");
						name.setText(R.string.oops);
						color = getResources().getColor(R.color.suspicious);
						ingredients.setText("Sorry for inconvenience.\nData will be added as soon as possible");
						ProductInfo.this.product.setImageResource(R.drawable.nodata);
						field.setBackgroundColor(color);
						name.setTextColor(color);
					} else {
						Log.d("score", "Retrieved the product.");
						status = product.getString("Status");
						name.setText(product.getString("Name"));
						type[0] = product.getString("Product_type");
						if(type[0]!=null)Log.d("score", type[0]);
						ingredients.setText("");
						// "Non-Haram" leaves ingredients empty and the header hidden; "Haram" and
						// any other value, including null, get their own color and show the
						// ingredients with the header.
						if("Non-Haram".equals(status)){
							color=getResources().getColor(R.color.nonharam);
							
						}
						else{
							if("Haram".equals(status)){
								color=getResources().getColor(R.color.haram);
							}
							else{
								color=getResources().getColor(R.color.suspicious);
							}
							ingredients.setText(product.getString("Ingredients"));
							header.setVisibility(View.VISIBLE);
						}
						
						name.setTextColor(color);
						rec.setTextColor(color);
						rec.setVisibility(View.VISIBLE);
						field.setBackgroundColor(color);

						// The query already requires a photo, but the field is checked again
						// before the cast so a null value falls back to the nodata image.
						if (product.get("photo") != null) {
			            	 ParseFile photo = (ParseFile) product.get("photo");
							photo.getDataInBackground(new GetDataCallback() {
							public void done(byte[] file, ParseException e1) {
								if (e1 == null) {
									ProductInfo.this.product.setImageBitmap(BitmapFactory
			                			.decodeByteArray(file, 0, file.length));
								} else {
									e1.printStackTrace();
								}
							}});
			            }
						else{
							ProductInfo.this.product.setImageResource(R.drawable.nodata);
						}
						
						
						// Recommendations are only requested when the product has a type,
						// otherwise the three buttons keep their layout images.
						if(type[0]!=null) getRecommended(type[0],barcode);		
						}
					progress.dismiss();
					}
				});
		}
		else { finish();}
	}
	
	/**
	 * Picks products in the same Product_type that are marked Non-Haram and have a photo,
	 * excluding the current barcode. The most requested come first and at most three are returned.
	 * Each photo loads separately into its button.
	 */
	public void getRecommended(String type, String barcode){
		final ImageButton rec1 = (ImageButton) findViewById(R.id.rec1);
		final ImageButton rec2 = (ImageButton) findViewById(R.id.rec2);
		final ImageButton rec3 = (ImageButton) findViewById(R.id.rec3);
		
		
		ParseQuery<ParseObject> recomm = ParseQuery.getQuery("Products"); 
		recomm.whereEqualTo("Status", "Non-Haram");
		recomm.whereEqualTo("Product_type",type);
		recomm.whereNotEqualTo("BarCode", barcode);
		recomm.whereExists("photo");
		recomm.addDescendingOrder("requests");
        recomm.setLimit(3);
        Log.d("debug", type);
        recomm.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> plist, ParseException e) {
                    if (e == null) {
                        // Nothing to recommend
                        if (plist.isEmpty()) {
                            return;
                        }
                        bar[0] =plist.get(0).getString("BarCode");
                        // The photo variable is reused for each slot, which works because each
                        // download callback captures its own button, not the variable.
                        ParseFile photo = (ParseFile) plist.get(0).get("photo");
							photo.getDataInBackground(new GetDataCallback() {
							public void done(byte[] file, ParseException e1) {
								if (e1 == null) {
									rec1.setImageBitmap(BitmapFactory
			                			.decodeByteArray(file, 0, file.length));
								} else {
									rec1.setImageResource(R.drawable.nodata);
								}
							}});
                        
                        // For example, two results fill rec1 and rec2, while rec3 keeps its
                        // default image and bar[2] stays null.
                        if(plist.size()>1) {
                        	bar[1] = plist.get(1).getString("BarCode");
                        	photo = (ParseFile) plist.get(1).get("photo");
								photo.getDataInBackground(new GetDataCallback() {
								public void done(byte[] file, ParseException e1) {
									if (e1 == null) {
										rec2.setImageBitmap(BitmapFactory
				                			.decodeByteArray(file, 0, file.length));
									} else {
										rec2.setImageResource(R.drawable.nodata);
									}
								}});
                        	}
                        if(plist.size()>2) {
                        	bar[2] = plist.get(2).getString("BarCode");
                        	photo = (ParseFile) plist.get(2).get("photo");
								photo.getDataInBackground(new GetDataCallback() {
								public void done(byte[] file, ParseException e1) {
									if (e1 == null) {
										rec3.setImageBitmap(BitmapFactory
			                			.decodeByteArray(file, 0, file.length));
									} else {
										rec3.setImageResource(R.drawable.nodata);
									}
								}});
                        	}
                    } 
                    else {
                        Log.d("score", "Error: " + e.getMessage());
                    }
                }
            });
        // Listeners are attached before any results arrive, so a tap at that point sends whatever
        // bar currently holds for that button.
        rec1.setOnClickListener(this);
        rec2.setOnClickListener(this);
        rec3.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// Starts a new ProductInfo on top of this one instead of reusing it, so going back returns
		// to the previous product.
		Intent product = new Intent(this, ProductInfo.class);
		if(v.getId()== R.id.rec1){
			product.putExtra(KEY_BARCODE, bar[0]);
		}
		if(v.getId()== R.id.rec2){
			product.putExtra(KEY_BARCODE, bar[1]);
		}
		if(v.getId()== R.id.rec3){
			product.putExtra(KEY_BARCODE, bar[2]);
		}
		startActivity(product);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.product_info, menu);
		// Returning false keeps the inflated menu from being displayed.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is reported as unhandled.
			return false;
		}

		return super.onOptionsItemSelected(item);
	}
}
