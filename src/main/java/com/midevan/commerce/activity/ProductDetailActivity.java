/*
 * Shows one store product, lets the shopper pick a quantity and fill in product attributes, and
 * adds the product to the current order. onCreate takes the product id from the intent extras or
 * from an http link, then fetches the product in the background; the response fills the views and
 * builds one input view per attribute. Attribute input is kept in mProductAttributeValues, keyed
 * by attribute id: text fields are copied in at add-to-cart time, choices are stored on selection,
 * and picked photos arrive as Uris through onActivityResult. Add to cart validates the required
 * attributes, posts the line item, merges the result into the cached order, uploads any photo
 * attributes against the new line item, and then opens the cart.
 */
package com.midevan.commerce.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.midevan.commerce.model.LineItem;
import com.midevan.commerce.model.Order;
import com.midevan.commerce.model.Product;
import com.midevan.commerce.model.ProductAttribute;
import com.midevan.commerce.util.CommerceApiProxy;
import com.midevan.commerce.util.CommerceUtils;
import com.midevan.community.R;
import com.midevan.community.activity.CommonLib;
import com.midevan.community.model.ApiResponse;
import com.midevan.community.task.ApiAsyncTask;
import com.midevan.community.util.AnalyticsUtils;
import com.midevan.community.util.FileSystemUtils;
import com.midevan.community.util.PhotoUtils;
import com.midevan.community.util.Utils;
import com.midevan.community.util.ViewUtils;
import com.midevan.community.widget.HorizontalListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductDetailActivity extends CommerceBaseActivity {

	/**
	 * Log tag for errors caught while building views and uploading photos.
	 */
	private static final String TAG = ProductDetailActivity.class.getName();

	/**
	 * Intent extra keys; the name is optional and only sets the title before the product arrives.
	 */
	protected static final String PRODUCT_ID = "productId";
	protected static final String PRODUCT_NAME = "productName";

	/**
	 * Preview view and attribute of the photo pick in progress; a picker button sets both just
	 * before launching, and onActivityResult reads them, so only one pick can be pending at a
	 * time.
	 */
	protected ImageView mPickPhotoPreview;
	protected ProductAttribute mPickingPhotoForProductAttribute;
	protected String mProductId;
	protected String mProductName;
	protected Product mProduct;
	/**
	 * Starts at 1; the minus button never takes it below 1 and the plus button has no upper bound.
	 */
	protected int mQuantity = 1;
	/**
	 * Attribute id to chosen value: String for text and enumerations, Uri for a picked photo,
	 * Bitmap from didSelectProductAttributePhotoValue. Sent whole with the add-product call and
	 * scanned for Uris to upload.
	 */
	protected Map<String, Object> mProductAttributeValues = new HashMap<String, Object>();
	/**
	 * Attribute id to its text field; read only at add-to-cart time by
	 * collectProductAttributeValues.
	 */
	protected Map<String, EditText> mProductAttributeEditTexts = new HashMap<String, EditText>();

	public static void callProductDetailActivity(Activity aActivity, String aProductId) {
		Intent intent = new Intent(aActivity, ProductDetailActivity.class);
		intent.putExtra(PRODUCT_ID, aProductId);
		aActivity.startActivity(intent);
	}

	/**
	 * Passes the name as well when known, so initViewsBeforeFetch can title the screen before the
	 * fetch returns.
	 */
	public static void callProductDetailActivity(Activity aActivity, Product aProduct) {
		Intent intent = new Intent(aActivity, ProductDetailActivity.class);
		intent.putExtra(PRODUCT_ID, aProduct.getId());
		if (aProduct.getName() != null) {
			intent.putExtra(PRODUCT_NAME, aProduct.getName());
		}
		aActivity.startActivity(intent);
	}

	/**
	 * Handles only the "http" scheme; any promo code in the link is applied before the path is
	 * checked. The third path segment holds the id, cut at its first hyphen: path
	 * /a/b/123-blue-mug gives segments [a, b, 123-blue-mug] and id "123". Since split always
	 * returns at least one element, any link with three segments yields an id. Fewer segments
	 * return false, and onCreate then reads the intent extras.
	 */
	protected boolean openedByRemoteUri() {
		boolean returnVal = false;
		String scheme = getIntent().getScheme();
		if ("http".equals(scheme)) {
			Uri uri = getIntent().getData();
			CommerceUtils.tryToApplyPromoCode(this, uri);
			List<String> pathSegments = uri.getPathSegments();
			if (pathSegments.size() < 3) {
				return false;
			}
			String productIdString = pathSegments.get(2);
			String[] productIdComponents = productIdString.split("-", 2);
			if (productIdComponents != null && productIdComponents.length > 0) {
				// Marks the intent so onBackPressed can tell that the screen was opened from a
				// link.
				getIntent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mProductId = productIdComponents[0];
				returnVal = true;
			}
		}
		return returnVal;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(Utils.getCurrentTheme(this));
		ViewUtils.setContentView(this, R.layout.commerce_product_detail_wrapper);
		// The extras are read only when no link supplied the id, so a link leaves mProductName
		// null and the title waits for the fetch.
		if (!openedByRemoteUri()) {
			mProductId = getIntent().getStringExtra(PRODUCT_ID);
			mProductName = getIntent().getStringExtra(PRODUCT_NAME);
		}
		// Views are set up before the fetch so the button and title show while the request runs;
		// with no id no fetch starts.
		initViewsBeforeFetch();
		fetchProductDetail(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the cart badge each time the screen returns to the front, since other screens
		// can change the order.
		CommerceUtils.getOrFetchOrder(this, new CommerceUtils.OrderCallback() {
			@Override
			public void orderCallback(Order aOrder) {
				setCartButtonCounter(ProductDetailActivity.this, aOrder.getItemCount());
			}
		});
		
	}

	@Override
	public void onBackPressed() {
		// The flag test is an exact match against the value openedByRemoteUri sets, so it holds
		// only for link launches. The default back action runs only through the confirmation
		// callback.
		ViewUtils.warnOnBack((getIntent().getFlags() == Intent.FLAG_ACTIVITY_CLEAR_TOP), this, new ViewUtils.ConfirmedBack() {
			@Override
			public void onConfirmedBack() {
				ProductDetailActivity.super.onBackPressed();
			}
			});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				// The stored Uri is what numberOfPhotoProductAttributes counts and
				// uploadPhotoProductAttributes sends, under the id of the attribute whose button
				// started the pick.
				case PhotoUtils.PICK_PHOTO_ACTIVITY_RESULT : {
					try {						
						Uri selectedImageUri = data.getData();
						if (selectedImageUri != null) {
							if (mProductAttributeValues == null) {
								mProductAttributeValues = new HashMap<String, Object>();
							}
							mProductAttributeValues.put(mPickingPhotoForProductAttribute.getId(), selectedImageUri);
							mPickPhotoPreview.setImageURI(selectedImageUri);
						}

					} catch (Throwable t) {
						// Any failure while storing or previewing the image shows an error dialog
						// instead of closing the screen.
						Utils.getAlertDialogBuilder(this).setTitle(getString(R.string.error)).setMessage(getString(R.string.error_loading_preview_image_description)).create().show();
					}
					break;
				}
			}
		}
	}

	/**
	 * Runs nothing when mProductId is null; on success the result is cast to Product and handed to
	 * handleProductDetailResponse on the UI thread.
	 */
	protected void fetchProductDetail(final Activity aActivity) {
		if (mProductId != null) {
			new ApiAsyncTask(this) {
				@Override
				protected ApiResponse doInBackground(Void... params) {
					return CommerceApiProxy.ProductApi.getProductDetail(mProductId);
				}

				@Override
				protected void onPostSuccess(Object aObject) {
					handleProductDetailResponse(aActivity, (Product) aObject);
				}
			}.execute();
		}
	}

	/**
	 * A null product skips the analytics event; initViewsFromProduct then throws on its first
	 * access, and its own catch logs that. The order is fetched again so the cart badge matches
	 * after the product loads.
	 */
	protected void handleProductDetailResponse(final Activity aActivity, Product aProduct) {
		mProduct = aProduct;
		if (mProduct != null) {
			AnalyticsUtils.logEvent("Store/ProductDetails", "product_detail", "product_id", mProduct.getId()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		initViewsFromProduct(aProduct);
		CommerceUtils.getOrFetchOrder(this, new CommerceUtils.OrderCallback() {
			@Override
			public void orderCallback(Order aOrder) {
				setCartButtonCounter(ProductDetailActivity.this, aOrder.getItemCount());
			}
		});
	}

	protected void initViewsBeforeFetch() {
		super.initViews();
		setContinueVisiblity(true);
		setContinueText(R.string.add_to_cart);
		// Blank or whitespace-only names leave the title unchanged.
		if (mProductName != null && mProductName.trim().length() > 0) {
			setNavTitle(mProductName.trim());
		}
	}

	/**
	 * Every step runs inside one try, so an exception part way through leaves the later sections
	 * unbound and only logs the error.
	 */
	protected void initViewsFromProduct(final Product product) {
		try {
			setNavTitle(product.getName());

			/* name */final TextView productNameTextView = (TextView) findViewById(R.id.product_name_text_view);
			productNameTextView.setText(product.getName());
			final TextView priceTextView = (TextView) findViewById(R.id.price_text_view);
			priceTextView.setText(CommerceUtils.amountAsString(product.getPrice()));

			/* sale vs new */
			final TextView salePriceTextView = (TextView) findViewById(R.id.sale_price_text_view);
			final ImageView saleFlagImageView = (ImageView) findViewById(R.id.sale_flag_image_view);
			final ImageView newFlagImageView = (ImageView) findViewById(R.id.new_flag_image_view);
			// Sale wins over new: a product that is both shows the sale price and flag, and the
			// original price is struck through.
			if (product.isOnSale()) {
				salePriceTextView.setText(CommerceUtils.amountAsString(product.getSalePrice()));
				salePriceTextView.setVisibility(View.VISIBLE);
				saleFlagImageView.setVisibility(View.VISIBLE);
				newFlagImageView.setVisibility(View.GONE);
				priceTextView.setPaintFlags(priceTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			} else if (product.isNew()) {
				salePriceTextView.setVisibility(View.GONE);
				saleFlagImageView.setVisibility(View.GONE);
				newFlagImageView.setVisibility(View.VISIBLE);
			} else {
				salePriceTextView.setVisibility(View.GONE);
				saleFlagImageView.setVisibility(View.GONE);
				newFlagImageView.setVisibility(View.GONE);
				priceTextView.setPaintFlags(priceTextView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			}

			/* image */
			ImageView productImageView = (ImageView) findViewById(R.id.product_image_view);
			CommonLib.ImageViewUtils.setViewImage(this, productImageView, product.getImage());
			productImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ProductImagesActivity.callProductImagesActivity(ProductDetailActivity.this, mProduct);
				}
			});

			/* description */
			TextView shortDescTextView = (TextView) findViewById(R.id.short_desc_text_view);
			// Falls back to the full description when the short one is null or empty; the product
			// info section below always shows the full description.
			if (product.getShortDescription() != null && product.getShortDescription().length() > 0) {
				shortDescTextView.setText(product.getShortDescription());
			} else {
				shortDescTextView.setText(product.getDescription());
			}

			/* quantity */
			final TextView qtyTextView = (TextView) findViewById(R.id.qty_text_view);
			final Button plusButton = (Button) findViewById(R.id.plus_button);
			plusButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mQuantity++;
					qtyTextView.setText("" + mQuantity); //$NON-NLS-1$
				}
			});
			final Button minusButton = (Button) findViewById(R.id.minus_button);
			minusButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mQuantity > 1) {
						mQuantity--;
					}
					qtyTextView.setText("" + mQuantity); //$NON-NLS-1$
				}
			});

			/* add to cart */
			final Button addToCartButton = (Button) findViewById(R.id.commerceContinueCheckoutButton);
			// The click posts the work 100 ms later on the root view, which lets the click return
			// before validation dialogs or network calls start.
			addToCartButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.getRootView().postDelayed(new Runnable() {
						@Override
						public void run() {
							onClickAddToCart(ProductDetailActivity.this);
						}
					}, 100L);
				}
			});

			final ScrollView productDetailScrollView = (ScrollView) findViewById(R.id.product_detail_scroll_view);

			/* why we love it section */
			final LinearLayout whyWeLoveItSection = ((LinearLayout) findViewById(R.id.why_we_love_it_section));
			// The section is made visible only for non-blank text; otherwise it keeps whatever
			// visibility the layout gives it.
			if (product.getWhyWeLoveIt() != null && product.getWhyWeLoveIt().trim().length() > 0) {
				whyWeLoveItSection.setVisibility(View.VISIBLE);
				final ImageView whyWeLoveItSeparator = (ImageView) findViewById(R.id.why_we_love_it_separator);
				whyWeLoveItSeparator.setVisibility(View.VISIBLE);
				final TextView whyWeLoveItSectionTextView = (TextView) findViewById(R.id.why_we_love_it_section_text_view);
				whyWeLoveItSectionTextView.setText(product.getWhyWeLoveIt());
				final ImageView whyWeLoveItArrowImageView = (ImageView) findViewById(R.id.why_we_love_it_arrow_image_view);
				// Tapping toggles the text: opening shows the down arrow and scrolls so the new
				// text is on screen; closing shows the up arrow.
				whyWeLoveItSection.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (whyWeLoveItSectionTextView.getVisibility() == View.GONE) {
							whyWeLoveItSectionTextView.setVisibility(View.VISIBLE);
							whyWeLoveItArrowImageView.setBackgroundResource(R.drawable.commerce_arrow_down);
							scrollToBottom(productDetailScrollView);
						} else {
							whyWeLoveItSectionTextView.setVisibility(View.GONE);
							whyWeLoveItArrowImageView.setBackgroundResource(R.drawable.commerce_arrow_up);
						}
					}
				});
			}

			/* product info section */
			final LinearLayout productInfoSection = (LinearLayout) findViewById(R.id.product_info_section);
			final TextView productInfoSectionTextView = (TextView) findViewById(R.id.product_info_section_text_view);
			productInfoSectionTextView.setText(product.getDescription());
			final ImageView productInfoArrowImageView = (ImageView) findViewById(R.id.product_info_arrow_image_view);
			productInfoSection.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (productInfoSectionTextView.getVisibility() == View.GONE) {
						productInfoSectionTextView.setVisibility(View.VISIBLE);
						productInfoArrowImageView.setBackgroundResource(R.drawable.commerce_arrow_down);
						scrollToBottom(productDetailScrollView);
					} else {
						productInfoSectionTextView.setVisibility(View.GONE);
						productInfoArrowImageView.setBackgroundResource(R.drawable.commerce_arrow_up);
					}
				}
			});

			/* ship and deliver section */
			final LinearLayout shipAndDeliverSection = (LinearLayout) findViewById(R.id.shipping_and_delivery_section);
			// Same show-and-toggle pattern as the why-we-love-it section, gated on non-blank
			// shipping text.
			if (product.getShipAndDeliverInfo() != null && product.getShipAndDeliverInfo().trim().length() > 0) {
				shipAndDeliverSection.setVisibility(View.VISIBLE);
				final ImageView shipAndDeliverSeparator = (ImageView) findViewById(R.id.shipping_and_delivery_separator);
				shipAndDeliverSeparator.setVisibility(View.VISIBLE);
				final TextView shipAndDeliverSectionTextView = (TextView) findViewById(R.id.shipping_and_delivery_section_text_view);
				shipAndDeliverSectionTextView.setText(product.getShipAndDeliverInfo());
				final ImageView shipAndDeliverArrowImageView = (ImageView) findViewById(R.id.shipping_and_delivery_arrow_image_view);
				shipAndDeliverSection.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (shipAndDeliverSectionTextView.getVisibility() == View.GONE) {
							shipAndDeliverSectionTextView.setVisibility(View.VISIBLE);
							shipAndDeliverArrowImageView.setBackgroundResource(R.drawable.commerce_arrow_down);
							scrollToBottom(productDetailScrollView);
						} else {
							shipAndDeliverSectionTextView.setVisibility(View.GONE);
							shipAndDeliverArrowImageView.setBackgroundResource(R.drawable.commerce_arrow_up);
						}
					}
				});
			}

			// Runs last and reads mProduct, which handleProductDetailResponse set before calling
			// this method.
			initProductAttributeViews();

		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Copies each text field's current text into the values map, overwriting earlier entries.
	 * Empty fields store an empty string, which validateProductAttributes treats as missing.
	 */
	protected void collectProductAttributeValues() {
		if (mProductAttributeEditTexts != null) {
			for (String productAttributeId : mProductAttributeEditTexts.keySet()) {
				EditText editText = mProductAttributeEditTexts.get(productAttributeId);
				if (editText != null) {
					mProductAttributeValues.put(productAttributeId, editText.getText().toString());
				}
			}
		}
	}

	/**
	 * Text is collected first so validation sees what was typed; the order is fetched and the
	 * product posted only when every required attribute has a value.
	 */
	protected void onClickAddToCart(final Activity aActivity) {
		collectProductAttributeValues();
		if (validateProductAttributes()) {
			getOrFetchOrder();
		}
	}

	/**
	 * Flies the product sprite from just above the add-to-cart button toward the cart button and
	 * off the top of the screen; the order fetch and add run only when the animation ends.
	 */
	protected void addToCartPressedAnimation(ProductDetailActivity aActivity) {
		if (validateProductAttributes()) {
			final ImageView sprite = (ImageView) aActivity.findViewById(R.id.product_image_animation_sprite);
			sprite.setAlpha(200);
			sprite.setVisibility(View.VISIBLE);
			// Target used when no cart button is found: x 200 and y -200 pixels.
			final int toLocation[] = { 200, -200 }; //offscreen
			View cartButton = aActivity.findViewById(R.id.slider_button_cart); // top right of screen (cart button)
			if (cartButton != null) {
				// getLocationInWindow writes the cart button's window x and y into the array; y is
				// then forced back above the top edge so the sprite leaves the screen.
				cartButton.getLocationInWindow(toLocation);
				toLocation[1] = -200; //offscreen
			}
			int fromLocation[] = { 0, 0 }; //onscreen
			View addToCartButton = aActivity.findViewById(R.id.commerceContinueCheckoutButton); // bottom of screen (add to cart button)
			addToCartButton.getLocationInWindow(fromLocation);
			// Centers the sprite over the button: a button at x 100 and 300 wide with a 100-wide
			// sprite gives 100 + (300 - 100) / 2 = 200.
			fromLocation[0] += ((addToCartButton.getWidth() - sprite.getWidth()) / 2); // center the sprite
			fromLocation[1] -= 150; //starting point
			Animation a = getAnimation(fromLocation, toLocation, sprite);
			sprite.startAnimation(a);
		}
	}

	/**
	 * Gets the current order and adds this product to it; shared by the add-to-cart click and the
	 * end of the sprite animation.
	 */
	private void getOrFetchOrder() {
		CommerceUtils.getOrFetchOrder(this, new CommerceUtils.OrderCallback() {
			@Override
			public void orderCallback(Order aOrder) {
				addProduct(aOrder);
			}
		});
	}

	/**
	 * Posts the product with the current quantity and attribute map to the given order; uploading
	 * photos needs the order id and the new line item id, so it waits for this call.
	 */
	private void addProduct(final Order aOrder) {
		new ApiAsyncTask(ProductDetailActivity.this) {
			@Override
			protected ApiResponse doInBackground(Void... params) {
				Log.e(TAG, "mQuantity:" + mQuantity);
				return CommerceApiProxy.OrderApi.addProduct(aOrder.getId(), mProductId, mQuantity, mProductAttributeValues);
			}

			@Override
			protected void onPostSuccess(final Object aObject) {
				// The response order's first line item is taken as the item just added.
				final Order orderWithAddedItem = (Order) aObject;
				CommerceUtils.getOrFetchOrder(ProductDetailActivity.this, new CommerceUtils.OrderCallback() {
					@Override
					public void orderCallback(Order existingOrder) {
						// Merges the new item into the cached order: an item with the same id
						// takes the returned quantity, otherwise the item is appended; totals are
						// then merged and the order cached so the cart badge and the cart screen
						// agree.
						if (existingOrder.getLineItems() == null) {
							existingOrder.setLineItems(new ArrayList<LineItem>());
						}
						LineItem newLineItem = orderWithAddedItem.getLineItems().get(0);
						boolean addedLineItem = false;
						for (LineItem lineItem : existingOrder.getLineItems()) {
							if (lineItem.getId().equals(newLineItem.getId())) {
								lineItem.setQuantity(newLineItem.getQuantity());
								addedLineItem = true;
							}
						}
						if (!addedLineItem) {
							existingOrder.getLineItems().add(newLineItem);
						}
						existingOrder.mergeTotals(orderWithAddedItem);
						CommerceUtils.cacheOrder(ProductDetailActivity.this, existingOrder);
						setCartButtonCounter(ProductDetailActivity.this, existingOrder.getItemCount());
						
						// With picked photos the cart opens only after the uploads finish;
						// otherwise it opens now.
						if (numberOfPhotoProductAttributes() > 0) {
							final LineItem lastLineItem = newLineItem;
							// The Handler is bound to the looper of the thread running this
							// callback, and the upload starts 5 ms later on that thread.
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									uploadPhotoProductAttributes(aOrder, lastLineItem);
								}
							}, 5L);
						} else {
							CartActivity.startActivity(ProductDetailActivity.this);
						}
					}
				});
			}
		}.execute();
	}

	/**
	 * Counts only Uri values, i.e. photos picked through onActivityResult; strings and Bitmaps do
	 * not count. An empty or null map gives 0.
	 */
	protected int numberOfPhotoProductAttributes() {
		int numberOfPhotoProductAttributes = 0;
		if (mProductAttributeValues != null && mProductAttributeValues.size() > 0) {
			for (Object val : mProductAttributeValues.values()) {
				if (val instanceof Uri) {
					++numberOfPhotoProductAttributes;
				}
			}
		}
		return numberOfPhotoProductAttributes;
	}
	
	/**
	 * Starts one filename lookup and one upload task per Uri value, all tied to the given line
	 * item. The one-element array is a counter shared by every task's completion, since the
	 * anonymous classes can only capture final variables.
	 */
	protected void uploadPhotoProductAttributes(final Order aOrder, final LineItem aLineItem) {
		final int numberOfPhotoProductAttributes = numberOfPhotoProductAttributes();
		final int[] uploadedPhotoCount = { 0 };
		if (mProductAttributeValues != null && mProductAttributeValues.size() > 0) {
			for (final String productAttributeId : mProductAttributeValues.keySet()) {
				final Object productAttributeValue = mProductAttributeValues.get(productAttributeId);
				if (productAttributeValue instanceof Uri) {
					try {
						// Resolves the picked Uri to a file name first; the upload task is started
						// from the callback that receives that name.
						FileSystemUtils.MediaStoreHelper.fetchFilenameAndPerform(this, (Uri) productAttributeValue, new FileSystemUtils.MediaStoreHelper.OnFetchedFilename() {
							@Override
							public void onFetchedFilename(final String imageFilename) {
								try {
									new ApiAsyncTask(ProductDetailActivity.this, R.string.uploading_photo) {
										@Override
										protected ApiResponse doInBackground(Void... params) {
											return CommerceApiProxy.OrderApi.addPhotoProductAttribute(ProductDetailActivity.this, aOrder.getId(), mProductId, aLineItem.getId(), productAttributeId, imageFilename);
										}

										// Success needs no action here; completion is handled in
										// onPostExecute for success and failure alike.
										@Override
										protected void onPostSuccess(final Object aObject) {
										}

										@Override
										protected void onPostExecute(ApiResponse aResponse) {
											super.onPostExecute(aResponse);
											// open the cart once every photo upload has finished, whether or not it succeeded
											if (++uploadedPhotoCount[0] == numberOfPhotoProductAttributes) {
												CartActivity.startActivity(ProductDetailActivity.this);
											}
										}
									}.execute();
								} catch (Throwable t) {
									Utils.ThemeAlertDialog.showError(ProductDetailActivity.this, R.string.error_loading_image_description);
								}
							}
						});
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}
			}
		}
	}

	/**
	 * Adds 40 more pixels of lift to the start point, so the sprite begins 190 pixels above the
	 * button's top, and runs for one second with a mild ease-in.
	 */
	private Animation getAnimation(int fromLocation[], int toLocation[], final View aSprite) {
		int xFrom = fromLocation[0];
		int xTo = toLocation[0];
		int yFrom = fromLocation[1];
		int yTo = toLocation[1];
		final long duration = 1000L; //ms
		final float accelFactor = 0.35f;
		Animation a = getTranslateAnimation(xFrom, xTo, yFrom - 40, yTo, duration, accelFactor);
		a.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			// Hides the sprite and only then adds the product, so the add follows the animation.
			@Override
			public void onAnimationEnd(Animation animation) {
				aSprite.setVisibility(View.GONE);
				getOrFetchOrder();
			}
		});
		return a;
	}

	/**
	 * With Animation.ABSOLUTE each value is a pixel offset from the view's own layout position; a
	 * factor below 1 eases in more gently than the default of 1.
	 */
	private static Animation getTranslateAnimation(float aFromXValue, float aToXValue, float aFromYValue, float aToYValue, long aDuration, float aAccelFactor) {
		Animation a = new TranslateAnimation(Animation.ABSOLUTE, aFromXValue, Animation.ABSOLUTE, aToXValue, Animation.ABSOLUTE, aFromYValue, Animation.ABSOLUTE, aToYValue);
		a.setDuration(aDuration);
		a.setInterpolator(new AccelerateInterpolator(aAccelFactor));
		return a;
	}

	/**
	 * Posting waits until the newly shown section text has been laid out; scrolling at once would
	 * stop at the old bottom.
	 */
	protected void scrollToBottom(final ScrollView scrollView) {
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}

	/**
	 * Product Attributes for this product should already be 
	 * attached.
	 * Field types: 0 string, 1 photo, 2 string enumeration, 3 photo enumeration.
	 */
	protected void initProductAttributeViews() {
		// Only the first string enumeration gets the right-hand slot; later ones each get their
		// own section. Attributes of any other field type get no view.
		if (mProduct.getProductAttributes() != null && mProduct.getProductAttributes().size() > 0) {
			LinearLayout paLinearLayout = (LinearLayout) findViewById(R.id.commerce_product_detail_product_attributes);
			paLinearLayout.setVisibility(View.VISIBLE);
			boolean smallRightSpaceAvailable = true;
			for (ProductAttribute productAttribute : mProduct.getProductAttributes()) {
				if (productAttribute.getFieldType() == ProductAttribute.PRODUCT_ATTRIBUTE_FIELD_TYPE_STRING) {
					addStringProductAttribute(productAttribute, paLinearLayout);
				} else if (productAttribute.getFieldType() == ProductAttribute.PRODUCT_ATTRIBUTE_FIELD_TYPE_STRING_ENUMERATION) {
					if (smallRightSpaceAvailable) {
						smallRightSpaceAvailable = false;
						addStringEnumerationProductAttributeInRightSpace(productAttribute);
					} else {
						addStringEnumerationProductAttributeInSection(productAttribute, paLinearLayout);
					}
				} else if (productAttribute.getFieldType() == ProductAttribute.PRODUCT_ATTRIBUTE_FIELD_TYPE_PHOTO) {
					addPhotoProductAttribute(productAttribute, paLinearLayout);
				} else if (productAttribute.getFieldType() == ProductAttribute.PRODUCT_ATTRIBUTE_FIELD_TYPE_PHOTO_ENUMERATION) {
					addPhotoEnumerationProductAttribute(productAttribute, paLinearLayout);
				}
			}
		}
	}

	protected void addStringProductAttribute(ProductAttribute productAttribute, LinearLayout paLinearLayout) {
		// Each text attribute sits in its own section; the new field is registered so
		// collectProductAttributeValues can read it at add-to-cart time.
		LinearLayout sectionLL = (LinearLayout) getLayoutInflater().inflate(R.layout.commerce_product_attribute_section_container_with_left_margin, null);
		LinearLayout sectionContentsContainer = (LinearLayout) sectionLL.findViewById(R.id.commerce_product_attribute_section_contents);
		// Inflating with a parent attaches the entry layout to that parent and returns the parent,
		// so textEntryLL is the contents container and the lookups below search inside it.
		LinearLayout textEntryLL = (LinearLayout) getLayoutInflater().inflate(R.layout.commerce_product_attribute_string_entry, sectionContentsContainer);
		textEntryLL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		TextView sectionHeaderTV = (TextView) textEntryLL.findViewById(R.id.commerce_product_attribute_name);
		sectionHeaderTV.setText(getString(R.string.name_colon, productAttribute.getName()));
		EditText entryFieldET = (EditText) textEntryLL.findViewById(R.id.commerce_product_attribute_string_edittext);
		entryFieldET.setHint(getString(R.string.enter_pa_name, productAttribute.getName()));
		// A maximum of 0 or below falls back to 100 characters.
		int maxStringLength = (productAttribute.getMaxStringValueLength() > 0) ? productAttribute.getMaxStringValueLength() : 100;
		entryFieldET.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxStringLength) });
		entryFieldET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Done only hides the keyboard; the text is stored later, when add to cart is
				// pressed.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					ViewUtils.hideSoftInput(ProductDetailActivity.this);
					handled = true;
				}
				return handled;
			}
		});
		mProductAttributeEditTexts.put(productAttribute.getId(), entryFieldET);
		paLinearLayout.addView(sectionLL);
	}

	/**
	 * Shows the right-hand slot, which initProductAttributeViews fills with at most one
	 * enumeration.
	 */
	protected void addStringEnumerationProductAttributeInRightSpace(ProductAttribute productAttribute) {
		LinearLayout stringEnumContainer = (LinearLayout) findViewById(R.id.commerce_product_detail_right_string_enum);
		stringEnumContainer.setVisibility(View.VISIBLE);
		addStringEnumerationProductAttributeInContainer(productAttribute, stringEnumContainer);
	}

	protected void addStringEnumerationProductAttributeInSection(ProductAttribute productAttribute, LinearLayout paLinearLayout) {
		LinearLayout sectionLL = (LinearLayout) getLayoutInflater().inflate(R.layout.commerce_product_attribute_section_container_with_left_margin, null);
		LinearLayout stringEnumContainer = (LinearLayout) sectionLL.findViewById(R.id.commerce_product_attribute_section_contents);
		addStringEnumerationProductAttributeInContainer(productAttribute, stringEnumContainer);
		paLinearLayout.addView(sectionLL);
	}

	protected void addStringEnumerationProductAttributeInContainer(final ProductAttribute productAttribute, LinearLayout stringEnumContainer) {
		// As in addStringProductAttribute, inflating with a parent returns that parent, so the
		// label lookup and the click listener apply to the container.
		LinearLayout stringEnumLL = (LinearLayout) getLayoutInflater().inflate(R.layout.commerce_product_attribute_string_enumeration, stringEnumContainer);
		final TextView dropDownLabel = (TextView) stringEnumLL.findViewById(R.id.commerce_product_attribute_string_enumeration_name);
		dropDownLabel.setText(productAttribute.getName());
		stringEnumLL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ProductDetailActivity.this);
				alertBuilder.setTitle(productAttribute.getName());
				// Dialog rows come from the permitted values in list order, so the tapped index
				// maps straight back to the same list; the label then shows the chosen value.
				alertBuilder.setItems(productAttribute.getPermittedStringValues().toArray(new String[0]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						String selectedValue = productAttribute.getPermittedStringValues().get(item);
						dropDownLabel.setText(selectedValue);
						didSelectProductAttributeStringValue(productAttribute, selectedValue);
					}
				});
				alertBuilder.show();
			}
		});
	}

	protected void addPhotoProductAttribute(final ProductAttribute productAttribute, LinearLayout paLinearLayout) {
		LinearLayout pickPhotoContainer = (LinearLayout) getLayoutInflater().inflate(R.layout.commerce_product_attribute_photo, null);
		TextView productAttributeName = (TextView) pickPhotoContainer.findViewById(R.id.commerce_product_attribute_photo_name);
		productAttributeName.setText(productAttribute.getName());
		final ImageView pickPhotoPreviewImageView = (ImageView) pickPhotoContainer.findViewById(R.id.commerce_product_attribute_pick_photo_preview);
		RelativeLayout pickPhotoButton = (RelativeLayout) pickPhotoContainer.findViewById(R.id.commerce_product_attribute_pick_photo_button);
		pickPhotoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Records which attribute and preview this pick belongs to before the picker
				// opens; onActivityResult relies on both being set.
				mPickingPhotoForProductAttribute = productAttribute;
				mPickPhotoPreview = pickPhotoPreviewImageView;
				PhotoUtils.doPickPhotoAction(ProductDetailActivity.this, PhotoUtils.PICK_PHOTO_ACTIVITY_RESULT);
			}
		});
		paLinearLayout.addView(pickPhotoContainer);
	}

	protected void addPhotoEnumerationProductAttribute(final ProductAttribute productAttribute, LinearLayout paLinearLayout) {
		LinearLayout photoEnumScrollViewContainer = (LinearLayout) getLayoutInflater().inflate(R.layout.commerce_product_attribute_photo_enum, null);
		TextView sectionHeader = (TextView) photoEnumScrollViewContainer.findViewById(R.id.commerce_product_attribute_string_enumeration_name);
		sectionHeader.setText(getString(R.string.name_colon, productAttribute.getName()));
		final TextView sectionValue = (TextView) photoEnumScrollViewContainer.findViewById(R.id.commerce_product_attribute_string_enumeration_value);
		HorizontalListView horizontalListView = (HorizontalListView) photoEnumScrollViewContainer.findViewById(R.id.commerce_product_attribute_photo_enum_listview);
		final PhotoEnumProductAttributeListAdapter listAdapter = new PhotoEnumProductAttributeListAdapter(productAttribute);
		horizontalListView.setAdapter(listAdapter);
		horizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View child, int position, long itemId) {
				// Marks the tapped item as selected, which redraws the list, then passes the
				// scroll offset read before the redraw to trackMotionScroll 50 ms later.
				listAdapter.setSelectedPosition(position);
				final int currentX = listView.getScrollX();
				final HorizontalListView horizontalListView = (HorizontalListView) listView;
				horizontalListView.getRootView().postDelayed(new Runnable() {
					@Override
					public void run() {
						horizontalListView.trackMotionScroll(currentX);
					}
				}, 50L);
				// The tapped position indexes the permitted string values, so each image position
				// must line up with the value at the same index.
				String selectedValue = productAttribute.getPermittedStringValues().get(position);
				sectionValue.setText(selectedValue);
				didSelectProductAttributeStringValue(productAttribute, selectedValue);
			}
		});
		paLinearLayout.addView(photoEnumScrollViewContainer);
	}

	/**
	 * A null value removes the entry, so a required attribute counts as missing again.
	 */
	protected void didSelectProductAttributeStringValue(ProductAttribute productAttribute, String pickedValue) {
		if (mProductAttributeValues == null) {
			mProductAttributeValues = new HashMap<String, Object>();
		}
		if (pickedValue != null) {
			mProductAttributeValues.put(productAttribute.getId(), pickedValue);
		} else {
			mProductAttributeValues.remove(productAttribute.getId());
		}
	}

	/**
	 * Stores a Bitmap, which satisfies a required photo attribute in validation but is not counted
	 * or uploaded by the Uri-based photo methods.
	 */
	protected void didSelectProductAttributePhotoValue(ProductAttribute productAttribute, Bitmap image) {
		if (mProductAttributeValues == null) {
			mProductAttributeValues = new HashMap<String, Object>();
		}
		if (image != null) {
			mProductAttributeValues.put(productAttribute.getId(), image);
		} else {
			mProductAttributeValues.remove(productAttribute.getId());
		}
	}

	/**
	 * Checks required attributes in product order and stops at the first missing one, showing a
	 * single alert for it. Non-photo values are read as Strings and must be non-blank; photo
	 * values need only be non-null.
	 */
	protected boolean validateProductAttributes() {
		boolean returnVal = true;
		if (mProduct.getProductAttributes() != null && mProduct.getProductAttributes().size() > 0) {
			for (ProductAttribute productAttribute : mProduct.getProductAttributes()) {
				if (productAttribute.isRequired()) {
					if (mProductAttributeValues == null) {
						mProductAttributeValues = new HashMap<String, Object>();
					}
					if (productAttribute.getFieldType() != ProductAttribute.PRODUCT_ATTRIBUTE_FIELD_TYPE_PHOTO) {
						String paValue = (String) mProductAttributeValues.get(productAttribute.getId());
						if (paValue == null || paValue.trim().length() == 0) {
							showProductAttributeRequiredAlert(productAttribute);
							returnVal = false;
							break;
						}
					} else {
						Object paValue = mProductAttributeValues.get(productAttribute.getId());
						if (paValue == null) {
							showProductAttributeRequiredAlert(productAttribute);
							returnVal = false;
							break;
						}
					}
				}
			}
		}

		return returnVal;
	}

	protected void showProductAttributeRequiredAlert(ProductAttribute productAttribute) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle(getString(R.string.product_attribute_info_required));
		alertBuilder.setMessage(getString(R.string.product_attribute_is_required, productAttribute.getName()));
		alertBuilder.show();
	}

	/**
	 * Backs the horizontal image picker for one photo-enumeration attribute: one image item per
	 * permitted value, then a trailing blank item that cannot be selected.
	 */
	protected class PhotoEnumProductAttributeListAdapter implements ListAdapter {

		ProductAttribute mProductAttribute;
		/**
		 * Starts at 0, so item 0 is drawn as selected before any tap, though no value is stored
		 * until onItemClick.
		 */
		int mSelectedPosition;
		/**
		 * Holds a single observer; registering replaces any earlier one and unregistering clears
		 * it whatever is passed.
		 */
		DataSetObserver mDataSetObserver;

		public PhotoEnumProductAttributeListAdapter(ProductAttribute aProductAttribute) {
			mProductAttribute = aProductAttribute;
		}

		public void setSelectedPosition(int aPosition) {
			mSelectedPosition = aPosition;
			if (mDataSetObserver != null) {
				mDataSetObserver.onChanged();
			}
		}

		@Override
		public int getCount() {
			// One extra slot for the trailing blank item: 3 permitted values give a count of 4,
			// with positions 0 to 2 as images and 3 as the blank.
			return mProductAttribute.getPermittedStringValues().size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// The blank slot is found by comparing the position with the photo URL count; other
			// positions return the permitted string value.
			return (position == mProductAttribute.getPermittedPhotoUrls().size()) ? 1 : mProductAttribute.getPermittedStringValues().get(position);
		}

		@Override
		public long getItemId(int position) {
			// Image ids are the value strings' hash codes, which is what hasStableIds reports.
			return (position == mProductAttribute.getPermittedPhotoUrls().size()) ? 1L : mProductAttribute.getPermittedStringValues().get(position).hashCode();
		}

		@Override
		public int getItemViewType(int position) {
			return (position == mProductAttribute.getPermittedPhotoUrls().size()) ? 1 : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout photoEnumLL;
			// The blank item is inflated fresh each time; image items reuse convertView when one
			// is passed.
			if (position == mProductAttribute.getPermittedPhotoUrls().size()) {
				photoEnumLL = (LinearLayout) getLayoutInflater().inflate(R.layout.commerce_product_attribute_photo_enum_blank_item, parent, false);
			} else {
				if (convertView == null) {
					photoEnumLL = (LinearLayout) getLayoutInflater().inflate(R.layout.commerce_product_attribute_photo_enum_item, parent, false);
				} else {
					photoEnumLL = (LinearLayout) convertView;
				}
				ImageView photoEnumIV = (ImageView) photoEnumLL.findViewById(R.id.commerce_product_attribute_photo_enum_imageview);
				// Frees the bitmap held by a reused view before loading the new URL, and registers
				// the view with the recycler from getRecycler.
				ViewUtils.recycleImageViewBitmap(photoEnumIV);
				String imageURL = mProductAttribute.getPermittedPhotoUrls().get(position);
				CommonLib.ImageViewUtils.setViewImage(ProductDetailActivity.this, photoEnumIV, imageURL);
				getRecycler().add(photoEnumIV);
				ImageView arrowIV = (ImageView) photoEnumLL.findViewById(R.id.commerce_product_attribute_photo_enum_arrow);
				// The selected item shows its arrow and the selected border; every other item
				// hides the arrow and uses the plain border.
				if (mSelectedPosition == position) {
					if (arrowIV != null) {
						arrowIV.setVisibility(View.VISIBLE);
					}
					if (photoEnumIV != null) {
						photoEnumIV.setBackgroundResource(R.drawable.commerce_product_attribute_photo_enum_border_selected);
					}
				} else {
					if (arrowIV != null) {
						arrowIV.setVisibility(View.GONE);
					}
					if (photoEnumIV != null) {
						photoEnumIV.setBackgroundResource(R.drawable.commerce_product_attribute_photo_enum_border);
					}
				}
			}
			return photoEnumLL;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types: 0 for image items and 1 for the blank item.
			return 2;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mDataSetObserver = observer;
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mDataSetObserver = null;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Only the trailing blank item is disabled; every image item can be tapped.
			return (position != mProductAttribute.getPermittedPhotoUrls().size());
		}
	}
}
