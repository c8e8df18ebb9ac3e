/*
 * Wraps a Bitmap with a reference count so it can appear in several ImageViews and be cleared only
 * once no view holds it. renderTo ties the image to a view through a view tag, releases the Image
 * that tag held before and counts the new use. release drops a count. recycle clears the bitmap at
 * once if it is unused, or defers until the last release. Images can also be resized, saved or
 * parceled.
 */
package com.ixderex.music.manager;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixderex.music.R;
import com.ixderex.utils.ImageUtil;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.TextUtil;

public class Image implements Parcelable {

    private static final String TAG = "ImageClass";

    private Bitmap mBitmap;
    /**
     * Number of views whose tag holds this image; finalize sets it to -1.
     */
    private int mReferenceCount;
    /**
     * Set by recycle so every later release retries recycling.
     */
    private boolean mNeedRecycle;
    private String mDigest;
    private boolean mRecycled;

    private Image(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    private Image(Bitmap bitmap, String digest) {
        mBitmap = bitmap;
        mDigest = digest;
    }

    /**
     * Returns null for a null or recycled bitmap, so callers must check the result.
     */
    public static Image create(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            return new Image(bitmap);
        } else {
            return null;
        }
    }

    public static Image create(Bitmap bitmap, String digest) {
        if (bitmap != null && !bitmap.isRecycled()) {
            return new Image(bitmap, digest);
        } else {
            return null;
        }
    }

    /**
     * A match that is not an ImageView fails the cast and yields null, which renderTo ignores.
     */
    private ImageView getImageViewByTag(ViewGroup parentView, Object tag) {
        ImageView targetView = null;
        try {
            if (parentView != null && tag != null) {
                targetView = (ImageView) parentView.findViewWithTag(tag);
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return targetView;
    }

    /**
     * A tag holding something other than an Image yields null, so that view has nothing to
     * release.
     */
    private Image getTagImage(ImageView iv, int tagId) {
        Image rendered = null;
        if (iv != null) {
            Object tag = iv.getTag(tagId);
            if (tag != null) {
                try {
                    rendered = (Image) tag;
                } catch (ClassCastException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return rendered;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    protected void finalize() throws Throwable {
        ImageUtil.clear(mBitmap);

        // A count of -1 makes renderTo refuse this image from now on.
        mReferenceCount = -1;
        mRecycled = true;

        super.finalize();
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public String getDigest() {
        return mDigest;
    }

    public int getHeight() {
        return (mBitmap != null && !mBitmap.isRecycled()) ? mBitmap.getHeight() : 0;
    }

    public int getWidth() {
        return (mBitmap != null && !mBitmap.isRecycled()) ? mBitmap.getWidth() : 0;
    }

    public boolean isRecycled() {
        return mRecycled;
    }

    public synchronized void recycle() {
        mNeedRecycle = true;

        // Shown in two views, the count is 2 and clearing waits. After two release calls it
        // reaches 0, and the second release clears the bitmap.
        if (mReferenceCount <= 0 && mBitmap != null) {
            ImageUtil.clear(mBitmap);
            mRecycled = true;
        }

        LogUtil.d(TAG, " recycle mReferenceCount = " + mReferenceCount + " " + mBitmap);
    }

    public synchronized void release() {
        // Floored at 0, so extra releases can never reach the -1 finalize marker.
        if (mReferenceCount > 0) {
            mReferenceCount--;
        }

        if (mNeedRecycle) {
            recycle();
        }

        LogUtil.d(TAG, "release mReferenceCount = " + mReferenceCount + " " + mBitmap);
    }

    public synchronized void renderTo(ImageView iv) {
        renderTo(iv, R.id.img_tag);
    }

    public synchronized void renderTo(ImageView iv, int tagId) {
        LogUtil.d(TAG, " iv == null : " + (iv == null));
        LogUtil.d(TAG, " mReferenceCount < 0 : " + (mReferenceCount < 0));
        LogUtil.d(TAG, " mRecycled : " + mRecycled);

        if (iv != null && mReferenceCount >= 0 && !mRecycled) {
            Image rendered = getTagImage(iv, tagId);
            LogUtil.d(TAG, mBitmap + " renderTo : " + iv);

            // Rendering the same image into the same view again only resets the bitmap and does
            // not count twice.
            if (rendered != this) {
                if (rendered != null) {
                    // The previous image loses this view's reference, which may complete its
                    // deferred recycle.
                    rendered.release();
                }

                iv.setImageBitmap(mBitmap);

                iv.setTag(tagId, this);

                mReferenceCount++;

                LogUtil.d(TAG, "render mReferenceCount = " + mReferenceCount + " " + mBitmap);
            } else {
                LogUtil.d(TAG, "already rendered : " + rendered);

                iv.setImageBitmap(mBitmap);
            }
        }
    }

    public synchronized void renderToListView(ViewGroup parentView, Object tag) {
        if (parentView != null && tag != null) {
            ImageView targetView = getImageViewByTag(parentView, tag);
            renderTo(targetView, R.id.img_tag);
        }
    }

    public synchronized void renderToListView(ViewGroup parentView, Object tag, int tagId) {
        if (parentView != null && tag != null) {
            ImageView targetView = getImageViewByTag(parentView, tag);
            renderTo(targetView, tagId);
        }
    }

    public Image revise(int width, int height, int corners, boolean upperLeft, boolean upperRight, boolean lowerLeft) {
        LogUtil.d(TAG, "revise (mBitmap == null) : " + (mBitmap == null));

        if (mBitmap != null) {
            LogUtil.d(TAG, "revise mBitmap.isRecycled() : " + mBitmap.isRecycled());
        }

        Image revised = null;

        if (mBitmap != null && !mBitmap.isRecycled()) {
            LogUtil.d(TAG, "revise to width : " + width + " height : " + height);

            Bitmap newBitmap = ImageUtil.revise(mBitmap, width, height, corners, upperLeft, upperRight, lowerLeft);
            // The copy stops the two Images from sharing one bitmap, so recycling one cannot clear
            // the other.
            if (newBitmap == mBitmap) {
                // mBitmap and newBitmap are referencing the same object
                revised = create(ImageUtil.copy(mBitmap));
            } else {
                revised = create(newBitmap);
            }
        }

        return revised;
    }

    public void save(String filePath) {
        if (mBitmap != null && !mBitmap.isRecycled() && !TextUtil.isEmpty(filePath)) {
            ImageUtil.writeToFile(mBitmap, filePath, 80, false);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the reads in createFromParcel.
        dest.writeString(mDigest);
        dest.writeInt(mReferenceCount);
        dest.writeInt(mRecycled ? 1 : 0);
        dest.writeParcelable(mBitmap, flags);
    }

    public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>() {

        @Override
        public Image createFromParcel(Parcel source) {
            String digest = source.readString();
            int referenceCount = source.readInt();
            boolean recycled = source.readInt() == 1;
            Bitmap bitmap = source.readParcelable(Image.class.getClassLoader());
            // Null when the bitmap was missing or recycled. The count and flag are restored, but
            // mNeedRecycle is not.
            Image image = Image.create(bitmap, digest);

            if (image != null) {
                image.mReferenceCount = referenceCount;
                image.mRecycled = recycled;
            }

            return image;
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }

    };

}
