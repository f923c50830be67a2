/*
 * Keeps one list of files that both the pager and the thumbnail strip index into. addImage appends
 * to the list, adds a thumbnail at the same child index, and refreshes the adapter if one is set.
 * Thumbnail taps and page changes both end in showImage, which scrolls the strip and tells the
 * listener. setThumbnailSize must come before the images it should size, and setZoom only reaches
 * pages built after it.
 */
package com.GalleRen;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.eltatia.common.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A swipeable gallery of image files with a strip of thumbnails under it. Positions follow the
 * order of addImage. The listener hears of every image shown, the first one included, and of every
 * tap on an image; with zoom on, an image can be pinched to zoom.
 */
public class ScrollGalleryView extends LinearLayout {

    public interface OnGalleryChangeListener {
        void onImageChange(int position);

        void onTouch();
    }

    /**
     * Public because ImageFragment reads it through its container's parent. It may be null, and
     * every call site checks for that.
     */
    public OnGalleryChangeListener mCallback;

    private final List<File> images = new ArrayList<File>();
    private final ViewPager viewPager;
    private final HorizontalScrollView thumbnailBar;
    private final LinearLayout thumbnails;
    /**
     * Read once for each thumbnail in addImage, for both the decoded bitmap size and the view's
     * layout size. It defaults to 0, so set it before adding images.
     */
    private int thumbnailSize;
    /**
     * Read only when a page fragment is built, so a change affects only pages created afterwards.
     */
    private boolean zoom;

    public ScrollGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        viewPager = new ViewPager(context);
        // The pages are fragments, which need a container id.
        viewPager.setId(View.generateViewId());
        // Height 0 with weight 1 makes the pager take all the height that the thumbnail bar
        // leaves.
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        // Fires on swipes and on setCurrentItem to a different page, so both paths reach
        // showImage.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showImage(position);
            }
        });

        thumbnailBar = new HorizontalScrollView(context);
        thumbnails = new LinearLayout(context);
        thumbnailBar.addView(thumbnails);
        addView(thumbnailBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setThumbnailSize(int size) {
        thumbnailSize = size;
    }

    public void setZoom(boolean zoom) {
        this.zoom = zoom;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        // FragmentStatePagerAdapter drops off-screen fragments and rebuilds them through getItem,
        // so each page is recreated from images at its position.
        viewPager.setAdapter(new FragmentStatePagerAdapter(fragmentManager) {
            @Override
            public Fragment getItem(int position) {
                return ImageFragment.newInstance(images.get(position), zoom);
            }

            @Override
            public int getCount() {
                return images.size();
            }
        });
    }

    public void addImage(File image) {
        // Taken before the add, so it equals both the new thumbnail's child index and its page
        // index. For example, with 3 images already added, the fourth gets position 3.
        final int position = images.size();
        images.add(image);

        ImageView thumbnail = new ImageView(getContext());
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Decodes the bitmap on the calling thread, as a thumbnailSize square.
        thumbnail.setImageBitmap(Utils.getSharedInstance().GetBitmapWithSize(image, thumbnailSize, thumbnailSize));
        thumbnail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goToPosition(position);
            }
        });
        thumbnails.addView(thumbnail, new LayoutParams(thumbnailSize, thumbnailSize));

        PagerAdapter adapter = viewPager.getAdapter();
        // With no adapter yet, getCount picks up the new size once setFragmentManager sets one.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void goToPosition(int position) {
        // setCurrentItem to the page already shown fires no onPageSelected. showImage is therefore
        // called directly, so the strip still scrolls and the listener still hears.
        if (viewPager.getCurrentItem() == position) {
            showImage(position);
        } else {
            // The page change reports the new image.
            viewPager.setCurrentItem(position, false);
        }
    }

    public void hideThumbnailBar(boolean hide) {
        thumbnailBar.setVisibility(hide ? GONE : VISIBLE);
    }

    private void showImage(int position) {
        // getChildAt gives null for a position with no thumbnail, so the scroll is skipped but the
        // listener is still told.
        View thumbnail = thumbnails.getChildAt(position);
        if (thumbnail != null) {
            thumbnailBar.smoothScrollTo(thumbnail.getLeft(), 0);
        }
        if (mCallback != null) {
            mCallback.onImageChange(position);
        }
    }

    /**
     * One page of the gallery: the image fitted to the screen.
     */
    public static class ImageFragment extends Fragment {

        static ImageFragment newInstance(File image, boolean zoom) {
            ImageFragment fragment = new ImageFragment();
            Bundle arguments = new Bundle();
            // Only the path and flag go into the arguments, so the fragment can be rebuilt from
            // them after its state is restored.
            arguments.putString("path", image.getAbsolutePath());
            arguments.putBoolean("zoom", zoom);
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            final ImageView imageView = new ImageView(getActivity());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageBitmap(Utils.getSharedInstance().GetBitmapWithDefaultSize(new File(getArguments().getString("path"))));

            final boolean zoom = getArguments().getBoolean("zoom");
            final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(getActivity(),
                    new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                        @Override
                        public boolean onScale(ScaleGestureDetector detector) {
                            // Multiplies the current scale by the gesture factor and clamps the
                            // result to 1 through 4. At 3.5, a factor of 1.5 gives 5.25, which is
                            // capped at 4; shrinking stops at full size, 1.
                            float scale = Math.max(1f, Math.min(4f, imageView.getScaleX() * detector.getScaleFactor()));
                            imageView.setScaleX(scale);
                            imageView.setScaleY(scale);
                            return true;
                        }
                    });
            final GestureDetector tapDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // Reaches the gallery as the parent of the container, the pager, so this
                    // depends on the fragment sitting inside a ScrollGalleryView's pager.
                    OnGalleryChangeListener callback = ((ScrollGalleryView) container.getParent()).mCallback;
                    if (callback != null) {
                        callback.onTouch();
                    }
                    return true;
                }
            });
            imageView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The scale detector is fed only when zoom is on, while the tap detector
                    // always gets the event.
                    if (zoom) {
                        scaleDetector.onTouchEvent(event);
                    }
                    tapDetector.onTouchEvent(event);
                    return true;
                }
            });
            return imageView;
        }
    }
}
