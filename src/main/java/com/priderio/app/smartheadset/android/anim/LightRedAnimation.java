/*
 * Animates a bitmap along a 13-point polyline scaled to the view width and height, switching
 * between a wave image and two ball images. An ObjectAnimator sets phase from 0 to 1, and each
 * update invalidates the view. onDraw then samples the path at phase times its length, picks a
 * bitmap by position and heading, and rotates it to the tangent. halfWidth and halfHeight are
 * shared between key-point building and drawing, and onDraw changes them on every frame.
 */
package com.priderio.app.smartheadset.android.anim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;

public class LightRedAnimation extends View implements ValueAnimator
		.AnimatorUpdateListener {
	private Context context;
	private Path path;
	private Paint paint;
	private float[] position;//路径点坐标
	private PathMeasure pathMeasure;//路径测量
	private float[] tangent;//切点坐标
	private Matrix matrix;
	private int screenW = 720;
	private int height = 180;
	//路线关键点
	private float[][] keyPoints = new float[13][2];
	//图片
	private Bitmap waveBitmap, bigBallBitmap, smallBallBitmap;
	/**
	 * Half size of the bitmap drawn last; buildKeyPoints reads them to place the path ends half a
	 * wave width beyond each screen edge.
	 */
	private float halfWidth, halfHeight;
	private boolean repeat = false;
	private boolean playing = false;
	//动画相关
	ObjectAnimator animator;
	private float phase;//进度
	private float pathLength;

	public LightRedAnimation(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initialize(context);
	}

	public LightRedAnimation(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		initialize(context);
	}

	public LightRedAnimation(Context context, int w, int h) {
		super(context);
		this.context = context;
		this.screenW = w;
		this.height = h;
		initialize(context);
	}

	/**
	 * halfWidth must come from the wave bitmap before buildKeyPoints runs, since the end points
	 * use it. The paint is transparent, so the drawn path stays invisible and only guides the
	 * bitmap.
	 */
	private void initialize(Context context) {
		paint = new Paint();
		paint.setColor(Color.TRANSPARENT);
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.STROKE);

		bigBallBitmap = BitmapFactory.decodeResource(getResources(), R.drawable
				.lightball_big);
		smallBallBitmap = BitmapFactory.decodeResource(getResources(), R.drawable
				.lightball_small);
		waveBitmap = BitmapFactory.decodeResource(getResources(), R.drawable
				.light_redbase_wave);
		halfWidth = waveBitmap.getWidth() / 2;
		halfHeight = waveBitmap.getHeight() / 2;

		//设置路线关键点
		buildKeyPoints();

		path = new Path();
		//起点
		path.moveTo(keyPoints[0][0], keyPoints[0][1]);
		//波线
		path.lineTo(keyPoints[1][0], keyPoints[1][1]);
		path.lineTo(keyPoints[2][0], keyPoints[2][1]);
		path.lineTo(keyPoints[3][0], keyPoints[3][1]);
		path.lineTo(keyPoints[4][0], keyPoints[4][1]);
		path.lineTo(keyPoints[5][0], keyPoints[5][1]);
		path.lineTo(keyPoints[6][0], keyPoints[6][1]);
		path.lineTo(keyPoints[7][0], keyPoints[7][1]);
		path.lineTo(keyPoints[8][0], keyPoints[8][1]);
		path.lineTo(keyPoints[9][0], keyPoints[9][1]);
		path.lineTo(keyPoints[10][0], keyPoints[10][1]);
		path.lineTo(keyPoints[11][0], keyPoints[11][1]);
		path.lineTo(keyPoints[12][0], keyPoints[12][1]);

		pathMeasure = new PathMeasure(path, false);
		pathLength = pathMeasure.getLength();
		position = new float[2];
		tangent = new float[2];
		matrix = new Matrix();
	}

	/**
	 * Int arithmetic is truncated at each / 1000000, and points 1-11 take a fraction of the inner
	 * width plus a left margin. With screenW 720, margin = 266 and inner = 720 - 533 = 187, so
	 * point 1 x = 29 + 266 = 295, and height 180 gives its y = 85. The products stay within int
	 * only while screenW is at most 2899 and height is at most 2462.
	 */
	private void buildKeyPoints() {
		keyPoints[0][0] = -halfWidth;
		keyPoints[0][1] = height * 464455 / 1000000;

		keyPoints[1][0] = (screenW - screenW * 2 * 370370 / 1000000) * 157142 /
				1000000 + screenW * 370370 / 1000000;
		keyPoints[1][1] = height * 473933 / 1000000;

		keyPoints[2][0] = (screenW - screenW * 2 * 370370 / 1000000) * 267857 /
				1000000 + screenW * 370370 / 1000000;
		keyPoints[2][1] = height * 298578 / 1000000;

		keyPoints[3][0] = (screenW - screenW * 2 * 370370 / 1000000) * 203571 /
				1000000 + screenW * 370370 / 1000000;
		keyPoints[3][1] = height * 691943 / 1000000;

		keyPoints[4][0] = (screenW - screenW * 2 * 370370 / 1000000) * 332142 /
				1000000 + screenW * 370370 / 1000000;
		keyPoints[4][1] = height * 473933 / 1000000;

		keyPoints[5][0] = (screenW - screenW * 2 * 370370 / 1000000) * 450000 /
				1000000 + screenW * 370370 / 1000000;
		keyPoints[5][1] = height * 469194 / 1000000;

		keyPoints[6][0] = (screenW - screenW * 2 * 370370 / 1000000) * 446428 /
				1000000 + screenW * 370370 / 1000000;
		keyPoints[6][1] = height * 568720 / 1000000;

		keyPoints[7][0] = (screenW - screenW * 2 * 370370 / 1000000) * 678571 /
				1000000 + screenW * 370370 / 1000000;
		keyPoints[7][1] = height * 118483 / 1000000;

		keyPoints[8][0] = (screenW - screenW * 2 * 370370 / 1000000) * 542857 /
				1000000 + screenW * 370370 / 1000000;
		keyPoints[8][1] = height * 872037 / 1000000;

		keyPoints[9][0] = (screenW - screenW * 2 * 370370 / 1000000) * 782142 /
				1000000 + screenW * 370370 / 1000000;
		keyPoints[9][1] = height * 393364 / 1000000;

		keyPoints[10][0] = (screenW - screenW * 2 * 370370 / 1000000) * 757142 /
				1000000 + screenW * 370370 / 1000000;
		keyPoints[10][1] = height * 635071 / 1000000;

		keyPoints[11][0] = (screenW - screenW * 2 * 370370 / 1000000) * 853571 /
				1000000 + screenW * 370370 / 1000000;
		keyPoints[11][1] = height * 473933 / 1000000;

		keyPoints[12][0] = screenW + halfWidth;
		keyPoints[12][1] = height * 473933 / 1000000;
	}

	/**
	 * Rebuilds bitmaps, key points and path; setHeight and setScreenW only store values and leave
	 * the current path as it is until this runs.
	 */
	public void setSize(int w, int h) {
		this.screenW = w;
		this.height = h;
		initialize(context);
	}

	public boolean isRepeat() {
		return repeat;
	}

	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}

	/**
	 * Listeners are removed before cancel because cancel fires onAnimationEnd, which with repeat
	 * set would start another animator.
	 */
	public void startAnimation() {
		if (animator != null) {
			animator.removeAllListeners();
			animator.cancel();
			animator = null;
		}
		// Drives setPhase by reflection on the name "phase", from 0 to 1 over 5000 ms, so renaming
		// that setter breaks the animation.
		animator = ObjectAnimator.ofFloat(this, "phase", 0f, 1f);
		animator.setDuration(5000);
		animator.addUpdateListener(this);
		animator.start();
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator p1) {
				playing = true;
			}

			@Override
			public void onAnimationEnd(Animator p1) {
				// Each loop builds a fresh animator through startAnimation.
				if (repeat) {
					startAnimation();
				} else {
					playing = false;
				}
			}

			@Override
			public void onAnimationCancel(Animator p1) {
				playing = false;
			}

			@Override
			public void onAnimationRepeat(Animator p1) {
			}
		});
	}

	public void stopAnimation() {
		DebugLog.debug("xjp", "stopAnimation");
		// Cleared first because cancel also delivers onAnimationEnd, which would otherwise restart
		// the loop.
		repeat = false;
		if (animator != null) {
			animator.cancel();
			animator = null;
		}
	}

	public float getPhase() {
		return phase;
	}

	public void setPhase(float phase) {
		this.phase = phase;
	}

	@Override
	public void onAnimationUpdate(ValueAnimator p1) {
		// Redraws every frame so onDraw samples the new phase.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawPath(path, paint);

		// Example: phase 0.5 on a path 1000 units long samples the point 500 units in; position
		// and tangent are filled in place.
		pathMeasure.getPosTan(pathLength * getPhase(), position, tangent);

		matrix.reset();

		// Screen y grows downward, so 90° points straight down.
		float degrees = (float) (Math.atan2(tangent[1], tangent[0]) * 180.0 / Math.PI);

		// Conditions read the halfWidth left by the previous frame's bitmap, and each branch
		// resets it for the bitmap it draws. Well before keyPoints[1], the full wave is drawn.
		if (position[0] < keyPoints[1][0] - halfWidth) {
			halfWidth = waveBitmap.getWidth() / 2;
			halfHeight = waveBitmap.getHeight() / 2;
			matrix.postRotate(degrees, halfWidth, halfHeight);
			// 原位置
			matrix.postTranslate(position[0] - halfWidth, position[1] - halfHeight);
			canvas.drawBitmap(waveBitmap, matrix, null);
		} else if (keyPoints[1][0] - position[0] > 0 && keyPoints[1][0] - position[0] < halfWidth) {
			halfWidth = waveBitmap.getWidth() / 2;
			halfHeight = waveBitmap.getHeight() / 2;
			float scale = (keyPoints[1][0] - position[0]) / halfWidth;
			if (scale <= (smallBallBitmap.getWidth() / 2 / halfWidth)) {
				scale = (smallBallBitmap.getWidth() / 2 / halfWidth);
			}
			matrix.postScale(scale, 1);
			matrix.postRotate(degrees, halfWidth, halfHeight);
			// 原位置
			matrix.postTranslate(position[0] - scale * halfWidth, position[1] -
					halfHeight);
			canvas.drawBitmap(waveBitmap, matrix, null);
		} else if (degrees >= 98) {
			halfWidth = bigBallBitmap.getWidth() / 2;
			halfHeight = bigBallBitmap.getHeight() / 2;
			matrix.postRotate(degrees, halfWidth, halfHeight);
			matrix.postTranslate(position[0] - halfWidth, position[1] - halfHeight);
			canvas.drawBitmap(bigBallBitmap, matrix, null);
		} else if (position[0] >= keyPoints[11][0] && position[0] < keyPoints[11][0] + halfWidth) {
			halfWidth = waveBitmap.getWidth() / 2;
			halfHeight = waveBitmap.getHeight() / 2;
			float scale = (position[0] - keyPoints[11][0]) / halfWidth;
			if (scale <= (smallBallBitmap.getWidth() / 2 / halfWidth)) {
				scale = (smallBallBitmap.getWidth() / 2 / halfWidth);
			}
			matrix.postScale(scale, 1);
			matrix.postRotate(degrees, halfWidth, halfHeight);
			// 原位置
			matrix.postTranslate(position[0] - scale * halfWidth, position[1] -
					halfHeight);
			canvas.drawBitmap(waveBitmap, matrix, null);
		} else if (position[0] >= keyPoints[11][0] + halfWidth) {
			halfWidth = waveBitmap.getWidth() / 2;
			halfHeight = waveBitmap.getHeight() / 2;
			matrix.postRotate(degrees, halfWidth, halfHeight);
			matrix.postTranslate(position[0] - halfWidth, position[1] - halfHeight);
			canvas.drawBitmap(waveBitmap, matrix, null);
		} else {
			halfWidth = smallBallBitmap.getWidth() / 2;
			halfHeight = smallBallBitmap.getHeight() / 2;
			matrix.postRotate(degrees, halfWidth, halfHeight);
			// 原位置
			matrix.postTranslate(position[0] - halfWidth, position[1] - halfHeight);
			canvas.drawBitmap(smallBallBitmap, matrix, null);
		}

	}

	public void setPlay(boolean play) {
		this.playing = play;
	}

	public void setHeight(int height) {
		this.height = height;

	}

	public void setScreenW(int screenW) {
		this.screenW = screenW;
	}
}
