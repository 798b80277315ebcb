/*
 * List-screen counterpart of CommerceBaseActivity, with the same image-recycler lifecycle and the
 * same text-watcher helpers. Its initViews always creates the cart button and fills its counter
 * from the order once it arrives. It either hides the search box or makes the keyboard's search
 * action open the product list for the typed text. The title setters reuse
 * CommerceBaseActivity.showParsedJson. Unlike the other base class, onCreate sets no theme.
 */
package com.midevan.commerce.activity;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.midevan.commerce.amazon.AmazonShoppingListener;
import com.midevan.commerce.model.Order;
import com.midevan.commerce.util.CommerceUtils;
import com.midevan.community.R;
import com.midevan.community.activity.BaseListActivity;
import com.midevan.community.activity.CommonLib;
import com.midevan.community.util.ImageViewRecycler;
import com.midevan.community.util.ViewUtils;
import com.midevan.community.widget.CartButton;

public class CommerceBaseListActivity extends BaseListActivity {
    protected Order mOrder;
    private CartButton mCartButton;

    private ImageViewRecycler mRecycler;

    // validates on every text change
    private TextWatcher mValidityTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            CommerceBaseListActivity.this.afterTextChangedValidity(s);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here, and recycled and set to null in onDestroy.
        mRecycler = new ImageViewRecycler(this.getClass().getSimpleName());
        CommonLib.ImageViewUtils.Queue.clear();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mRecycler.recycle();
        mRecycler = null;
        ViewUtils.unbindDrawables(findViewById(R.id.RootView), true);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    protected void initViews() {

        // A transparent cache color hint lets the list's background show through while scrolling.
        getListView().setCacheColorHint(0);

        // Created unconditionally, unlike the other base class, so the order callback below always
        // updates a counter.
        mCartButton = new CartButton(this);

        //if Amazon physical IAP is supported, don't show search at all
        final EditText searchEditText = (EditText) findViewById(R.id.search_edit_text);

        if (searchEditText != null) {
            // Both branches apply only when the layout has search_edit_text; with physical IAP
            // support the whole search container is hidden, otherwise the search action is wired.
            if (AmazonShoppingListener.getInstance(this).isIAPPhysicalSupported) {
                View searchViewContainer = findViewById(R.id.search_container);
                if (searchViewContainer != null) {
                    searchViewContainer.setVisibility(View.GONE);
                }
            } else {
                final Activity activity = this;
                searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                        // Only the search action is handled; other actions return false so that
                        // default handling runs. Searching for "shoes" hides the keyboard and
                        // opens the product list for "shoes".
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            ViewUtils.hideSoftInput(activity);

                            ProductsListActivity.callProductListActivity(activity, v.getEditableText().toString());
                            return true;
                        }
                        return false;
                    }
                });
            }
        }

        // The counter is filled when the order arrives, after initViews has returned.
        CommerceUtils.getOrFetchOrder(this, new CommerceUtils.OrderCallback() {
            @Override
            public void orderCallback(Order aOrder) {
                setCartButtonCounter(CommerceBaseListActivity.this, aOrder.getItemCount());
            }
        });
    }

    protected void setNavTitle(String aString) {
        final TextView titleTextView = (TextView) findViewById(R.id.title_text_view);
        titleTextView.setText(aString);
        CommerceBaseActivity.showParsedJson(this, titleTextView);
    }

    protected void setNavTitle(int aResId) {
        TextView titleTextView = (TextView) findViewById(R.id.title_text_view);
        titleTextView.setText(getString(aResId));
        CommerceBaseActivity.showParsedJson(this, titleTextView);
    }

    protected void setCartButtonCounter(Activity aActivity, int aValue) {
        if (mCartButton != null) mCartButton.setText(aActivity, aValue);
    }


    /**
     * Same pairing as the other base class: the shared validity watcher, then a watcher that shows
     * italic text while the field is empty.
     */
    protected void addTextChangedListener(final EditText aEditText) {
        aEditText.addTextChangedListener(mValidityTextWatcher);

        aEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    aEditText.setTypeface(null, Typeface.ITALIC);
                } else {
                    aEditText.setTypeface(null, Typeface.NORMAL);
                }
            }
        });
    }

    /**
     * No-op by default; receives every edit from the fields registered above.
     */
    protected void afterTextChangedValidity(Editable s) {
        // needs to be implemented on each class
    }

    /**
     * Returns null once onDestroy has run.
     */
    protected ImageViewRecycler getRecycler() {
        return mRecycler;
    }

}
