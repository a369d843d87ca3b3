/*
 * A full-screen image viewer: onCreate reads a parcelable list of SZImage and a start index from
 * the intent, hands the list to an inner RecyclePagerAdapter, and a ViewPager shows each image in
 * a zoomable GestureImageView. The close button view doubles as the overlay flag. Single taps
 * toggle it together with the system UI flags. Page scroll callbacks and page binding copy its
 * visibility onto each page's description panel. Images come from a local drawable or are fetched
 * by Glide with an optional token header, and dragging an image out runs the position animator
 * down to zero, which fades the page and finishes the activity.
 */
package de.torrera;

import android.animation.LayoutTransition;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import com.alexvasilkov.gestures.GestureController;
import com.alexvasilkov.gestures.Settings;
import com.alexvasilkov.gestures.animation.ViewPositionAnimator;
import com.alexvasilkov.gestures.commons.RecyclePagerAdapter;
import com.alexvasilkov.gestures.views.GestureImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.StringSignature;
import com.obnomex.p4p.App;

import de.torrera.model.reader.SZImage;

import java.util.ArrayList;
import java.util.List;

public class ImageActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
	public static final String EXTRA_IMAGES = "extraImages";
	public static final String EXTRA_INDEX = "extraIndex";

	private View overlay;
	private ViewPager pager;
	private ImagePagerAdapter pagerAdapter;
	/**
	 * Last settled page index; stays -1 until the first scroll report at rest or the first
	 * onPageSelected sets it.
	 */
	private int currentPage = -1;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_activity);

		// Content is laid out behind the system bars, so the description panels must take the
		// window insets themselves, which the listener below does.
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
						View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

		pager = (ViewPager) findViewById(R.id.image_ViewPager);

		// handle edge insets
		pager.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
			@Override
			public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
				// For each pager child that holds a description panel, the insets are dispatched
				// with the top removed, so the panel pads only left, right and bottom. For
				// example, insets of left 0, top 24, right 0, bottom 48 reach the panel as 0, 0,
				// 0, 48. The result of the last matching child is returned, or the original insets
				// if no child has a panel.
				if (v instanceof ViewGroup) {
					ViewGroup parent = ((ViewGroup) v);
					WindowInsets result = insets;

					for (int i = 0; i < parent.getChildCount(); i++) {
						View child = parent.getChildAt(i).findViewById(R.id.image_DescriptionLayout);

						if (child != null) {
							result = child.dispatchApplyWindowInsets(
									insets.replaceSystemWindowInsets(
											insets.getSystemWindowInsetLeft(), 0,
											insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()));
						}
					}
					insets = result;
				}
				return insets;
			}
		});

		// The visibility of this view is the single piece of state that says whether the overlay
		// and descriptions are shown.
		overlay = findViewById(R.id.image_CloseBtn);
		overlay.setOnClickListener(this);


		if (getIntent() != null && getIntent().getExtras() != null) {
			// Setting the class loader lets the SZImage parcelables in the extras be unmarshalled.
			getIntent().getExtras().setClassLoader(SZImage.class.getClassLoader());
		}
		if (getIntent() == null || getIntent().getExtras() == null
				|| (ArrayList<?>) getIntent().getExtras().getParcelableArrayList(EXTRA_IMAGES) == null) {
			// finish() only schedules closing; the rest of onCreate still runs, and loadImages
			// then leaves the adapter empty.
			finish();
		}

		pagerAdapter = new ImagePagerAdapter();
		pagerAdapter.loadImages(getIntent());
		pager.setAdapter(pagerAdapter);
		pager.addOnPageChangeListener(this);

		int index = getIntent() != null && getIntent().getExtras() != null
				? getIntent().getExtras().getInt(EXTRA_INDEX, 0) : 0;

		// An index outside the list is ignored and the pager stays on page 0.
		if(index >= 0 && pagerAdapter.getCount() > 0
				&& index < pagerAdapter.getCount()) {
			pager.setCurrentItem(index);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// The image list is replaced in place; the current page is not reset.
		pagerAdapter.loadImages(getIntent());
	}

	@Override public void onPageScrolled(int i, float v, int i1) {
		// i is the left page of the visible pair, v the fraction scrolled past it, and i1 the same
		// in pixels. A report at rest seeds currentPage before any selection arrives.
		if (currentPage == -1 && v == 0 && i1 == 0) {
			currentPage = i;
		}

		// The page coming into view gets the overlay state. With currentPage 2, dragging forward
		// gives i=2, v=0.3, so 2.3 > 2 and page 3 is picked. Dragging back gives i=1, v=0.7, so
		// 1.7 < 2 and page 1 is picked.
		float currentPageScale = i +  v;
		int currentPageIndex;
		if(currentPageScale > currentPage) {
			currentPageIndex = currentPage + 1;
		} else {
			currentPageIndex = i;
		}

		updateHolderOverlay(currentPageIndex);
	}

	@Override public void onPageSelected(int i) {
		currentPage = i;
		updateHolderOverlay(i);
	}

	private boolean isOverlayVisible() {
		return overlay.getVisibility() == View.VISIBLE;
	}

	private void updateHolderOverlay(int i) {
		// The holder is null for pages the adapter has no view for; otherwise the panel mirrors
		// the overlay without animation.
		ImageViewHolder holder = pagerAdapter.getViewHolder(i);
		if(holder != null) {
			if (isOverlayVisible()) {
				holder.showDescription(false);
			} else {
				holder.hideDescription(false);
			}
		}
	}

	@Override protected void onPostResume() {
		super.onPostResume();
		// Each resume shows the overlay and system bars again, then asks for insets so the panels
		// are padded.
		showOverlay();
		ViewCompat.requestApplyInsets(pager);
	}

	private void hideOverlay() {
		overlay.setVisibility(View.GONE);
		setStatusBarHidden(true);
		setLeanbackMode(true);
	}

	private void setLeanbackMode(boolean enable) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			View decorView = getWindow().getDecorView();
			// The flags are OR-ed into or masked out of the current bits, so the layout flags set
			// in onCreate are kept.
			int uiOptions = decorView.getSystemUiVisibility();

			if (enable) {
				decorView.setSystemUiVisibility(uiOptions
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			} else {
				decorView.setSystemUiVisibility(uiOptions
						& ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						& ~View.SYSTEM_UI_FLAG_FULLSCREEN
						& ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			}
		}
	}

	private void setStatusBarHidden(boolean hide) {
		if (hide) {
			View decorView = getWindow().getDecorView();
			// Low-profile mode dims the status bar while the overlay is hidden.
			decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
					| View.SYSTEM_UI_FLAG_LOW_PROFILE);
		} else {
			View decorView = getWindow().getDecorView();
			decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
					& ~View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}

	private void showOverlay() {
		overlay.setVisibility(View.VISIBLE);
		setStatusBarHidden(false);
		setLeanbackMode(false);
	}

	@Override public void onPageScrollStateChanged(int i) {
	}

	@Override public void onClick(View v) {
		if (v == overlay) {
			finish();
		}
	}

	/// adapter and viewholder

	private class ImagePagerAdapter extends RecyclePagerAdapter<ImageViewHolder> {
		/**
		 * Cleared and refilled by loadImages, never replaced.
		 */
		private List<SZImage> images = new ArrayList<>();

		private SZImage getImage(int position) {
			return images.get(position);
		}

		/**
		 * A missing or empty list leaves the adapter empty; notifyDataSetChanged runs in every
		 * case so the pager redraws.
		 */
		void loadImages(Intent intent) {
			images.clear();

			if (intent != null && intent.getExtras() != null) {
				ArrayList<SZImage> images = intent.getExtras().getParcelableArrayList(EXTRA_IMAGES);

				if (images != null && images.size() > 0) {
					this.images.addAll(images);
				}
			}

			notifyDataSetChanged();
		}

		@Override public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent) {
			View itemView = LayoutInflater.from(ImageActivity.this).inflate(R.layout.image_page, parent, false);
			return new ImageViewHolder(itemView);
		}

		@Override public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
			holder.bindImage(getImage(position));
			if (isOverlayVisible()) {
				holder.showDescription(false);
			} else {
				holder.hideDescription(false);
			}
			// Insets are requested again because the listener only reaches panels of children that
			// already exist, and a newly bound page needs its padding.
			ViewCompat.requestApplyInsets(pager);
		}

		@Override public int getCount() {
			return images.size();
		}
	}

	private class ImageViewHolder extends RecyclePagerAdapter.ViewHolder implements GestureController.OnGestureListener, RequestListener<GlideUrl, GlideDrawable>, ViewPositionAnimator.PositionUpdateListener {
		private SZImage image;
		private View backgroundView;
		private View loadingView;
		private TextView descriptionText;
		private View descriptionLayout;
		private GestureImageView imageView;
		private ViewGroup container;

		ImageViewHolder(@NonNull View itemView) {
			super(itemView);

			if (itemView instanceof ViewGroup) {
				// When the root is not a ViewGroup, container stays null and showDescription and
				// hideDescription skip the layout-transition toggling.
				container = (ViewGroup) itemView;
			}
			backgroundView = itemView.findViewById(R.id.image_BackgroundView);
			imageView = (GestureImageView) itemView.findViewById(R.id.image_ImageView);

			// Zoom limits scale with screen density; at density 2, max zoom is 8 and the overzoom
			// factor is 4. Exit gestures are enabled, which drive the position animator whose
			// updates land in onPositionUpdate.
			imageView.getController().getSettings()
					.setMaxZoom(4 * getResources().getDisplayMetrics().density)
					.setDoubleTapZoom(-1f)
					.setPanEnabled(true)
					.setZoomEnabled(true)
					.setDoubleTapEnabled(true)
					.setRotationEnabled(false)
					.setRestrictRotation(false)
					.setOverscrollDistance(0f, 0f)
					.setOverzoomFactor(2 * getResources().getDisplayMetrics().density)
					.setFillViewport(true)
					.setFitMethod(Settings.Fit.INSIDE)
					.setGravity(Gravity.CENTER)
					.setBoundsType(Settings.Bounds.NORMAL)
					.setExitEnabled(true)
					.setExitType(Settings.ExitType.SCROLL);

			imageView.getPositionAnimator().addPositionUpdateListener(this);
			imageView.getController().setOnGesturesListener(this);
			// Horizontal pans that reach the image edge are handed to the pager so swiping between
			// pages still works.
			imageView.getController().enableScrollInViewPager(pager);
			descriptionText = (TextView) itemView.findViewById(R.id.image_DescriptionTextView);
			descriptionLayout = itemView.findViewById(R.id.image_DescriptionLayout);
			loadingView = itemView.findViewById(R.id.image_LoadingView);
		}

		void bindImage(final SZImage image) {
			// Binding the same image again does nothing, so revisiting a page does not restart
			// loading or the enter animation. The source is picked in order: a local drawable,
			// then the URL through Glide, otherwise a blank image with the spinner shown.
			if (this.image == null || !this.image.equals(image)) {
				this.image = image;

				if (image != null) {
					Drawable drawable = image.getLocalImage();
					if (drawable != null) {
						loadingView.setVisibility(View.GONE);
						imageView.setImageDrawable(drawable);
					} else if (this.image.getImageUrl() != null) {
						loadingView.setVisibility(View.VISIBLE);
						String url = this.image.getImageUrl();
						String token = App.get().sso().getToken();

						// The token header is added only when the token is non-empty.
						GlideUrl glideUrl = token != null && token.length() > 0 ? new GlideUrl(url, new LazyHeaders.Builder()
								.addHeader("token", token).build()) : new GlideUrl(url);

						// The signature is keyed on the URL and all variants are disk-cached; this
						// holder is the listener that hides the spinner.
						Glide.with(ImageActivity.this)
								.load(glideUrl)
								.listener(this)
								.signature(new StringSignature(url))
								.diskCacheStrategy(DiskCacheStrategy.ALL)
								.into(imageView);
					} else {
						loadingView.setVisibility(View.VISIBLE);
						imageView.setImageDrawable(null);
					}


					// The caption gets its own colour. The attribution, separated from the caption
					// by a space, gets another colour and 12dp text. With caption "A" and
					// attribution "B" the text is "A B", and the attribution spans are placed at 2
					// to 3.
					SpannableStringBuilder description = new SpannableStringBuilder();
					String caption = image.getCaption();
					if(caption != null && caption.length() > 0) {
						description.append(caption);
						int start = description.toString().indexOf(caption);
						int end = start + caption.length();
						description.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.imageCaptionText)), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					}
					String attribution = image.getAttribution();
					if(attribution != null && attribution.length() > 0) {
						description.append(description.length() > 0 ? " " : "").append(attribution);
						int start = description.toString().indexOf(attribution);
						int end = start + attribution.length();

						description.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.imageAttributionText)), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						description.setSpan(new AbsoluteSizeSpan(12, true), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					}
					descriptionText.setText(description);
				} else {
					loadingView.setVisibility(View.VISIBLE);
					imageView.setImageDrawable(null);
					descriptionText.setText(null);
				}

				// The enter animation starts after the next pre-draw plus about one frame, once
				// the image view has been laid out.
				runAfterPreDraw(new Runnable() {
					@Override public void run() {
						imageView.getPositionAnimator().enter(false);
					}
				});
			}
		}

		private void hideDescription(boolean animated) {
			if (container != null) {
				// When animated, a LayoutTransition is installed so the panel slides. Otherwise it
				// is removed so the change is instant. Visibility is set only when it differs.
				if (animated && container.getLayoutTransition() == null) {
					container.setLayoutTransition(new LayoutTransition());
				} else if (!animated && container.getLayoutTransition() != null) {
					container.setLayoutTransition(null);
				}
			}
			if (descriptionLayout.getVisibility() != View.GONE) {
				descriptionLayout.setVisibility(View.GONE);
			}
		}

		private void showDescription(boolean animated) {
			if (container != null) {
				if (animated && container.getLayoutTransition() == null) {
					container.setLayoutTransition(new LayoutTransition());
				} else if (!animated && container.getLayoutTransition() != null) {
					container.setLayoutTransition(null);
				}
			}
			if (descriptionLayout.getVisibility() != View.VISIBLE) {
				descriptionLayout.setVisibility(View.VISIBLE);
			}
		}

		private void runAfterPreDraw(final Runnable runnable) {
			imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override public boolean onPreDraw() {
					// The listener removes itself so the runnable runs once, and the invalidate
					// below forces a draw pass so pre-draw fires.
					imageView.getViewTreeObserver().removeOnPreDrawListener(this);
					runDelayed(runnable);
					return true;
				}
			});
			imageView.invalidate();
		}

		private void runDelayed(Runnable runnable) {
			// 17 ms is just over one 60 fps frame.
			imageView.postDelayed(runnable, 16 + 1);
		}

		// listen image loading

		@Override public boolean onException(Exception e, GlideUrl model, Target<GlideDrawable> target, boolean isFirstResource) {
			// Returning true marks the failure as handled by this listener; only the spinner is
			// hidden.
			loadingView.setVisibility(View.GONE);
			return true;
		}

		@Override public boolean onResourceReady(GlideDrawable resource, GlideUrl model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
			loadingView.setVisibility(View.GONE);
			// Returning false lets Glide put the drawable into the image view.
			return false;
		}

		/// animate in/out

		@Override public void onPositionUpdate(float position, boolean isLeaving) {
			// Position runs from 1 (fully entered) to 0 (gone). Background and description fade
			// with it. When leaving reaches 0, bounds are disabled, the animator state is reset,
			// and after one frame the activity finishes with no window animation.
			boolean isLeavingAndTotallyOut = position == 0f && isLeaving;

			backgroundView.setAlpha(position);
			backgroundView.setVisibility(isLeavingAndTotallyOut ? View.INVISIBLE : View.VISIBLE);
			descriptionLayout.setAlpha(position);

			if (isLeavingAndTotallyOut) {
				// Disable bounds checking and reset the animator state
				imageView.getController().getSettings().disableBounds();
				imageView.getPositionAnimator().setState(0f, false, false);

				// Finish the activity after a short delay
				runDelayed(new Runnable() {
					@Override public void run() {
						finish();
						overridePendingTransition(0, 0);
					}
				});
			}
		}

		@Override public boolean onSingleTapConfirmed(@NonNull MotionEvent event) {
			// A single tap toggles the description and the overlay together, both animated, and
			// consumes the event.
			if (isOverlayVisible()) {
				hideDescription(true);
				hideOverlay();
			} else {
				showDescription(true);
				showOverlay();
			}
			return true;
		}

		@Override public boolean onSingleTapUp(@NonNull MotionEvent event) {
			// Returning false leaves these events to the gesture controller's default handling.
			return false;
		}

		@Override public boolean onDoubleTap(@NonNull MotionEvent event) {
			return false;
		}

		@Override public void onDown(@NonNull MotionEvent event) {
		}

		@Override public void onUpOrCancel(@NonNull MotionEvent event) {
		}

		@Override public void onLongPress(@NonNull MotionEvent event) {
		}
	}
}
