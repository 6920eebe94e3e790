/*
 * A full-screen crop screen. It reads an image URI string and a shape code from the launching
 * intent, loads the image upright, and shows it in a CropedImageView beneath a CropBoundView
 * frame. After the first layout it reads the image view's bounds, sets up the first crop frame and
 * only then gives the view its bitmap. A radio group swaps ratio, zoom and rotate tool fragments
 * into flCropTool, and those fragments call back through the three listener interfaces. Confirming
 * crops on a worker thread and returns the result URI string as CROPRESULTURI. Cancelling returns
 * RESULT_CANCELED.
 */
package com.quaravia.xiuxiu.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.quaravia.xiuxiu.R;

import java.util.Objects;

public class CropImageActivity extends AppCompatActivity
  implements CropRatioFragment.OnCropRatioFragListener, CropRotateFragment.OnCropRotateFragListener,
  CropZoomFragment.OnCropZoomFragListener {
  /**
   * Values of the CROPSHATE extra. They are passed on unchanged to CropBoundView.setShape, where 1
   * selects the circle.
   */
  private static final int SHAPE_RECT = 0;
  private static final int SHAPE_ROUND = 1;
  private RadioButton rbPicCropRatio;
  private CropedImageView ivPicBeCroped;
  private CropBoundView cropBoundView;
  /**
   * The activity's own working frame. Once it has been passed to cropBoundView, the overlay keeps
   * this same object and drags change it.
   */
  private RectF cropRectF;
  private int cropShape;
  /**
   * Bounds of the image view in its parent, filled once by the first layout pass. The ratio
   * presets are computed from it.
   */
  private RectF ivRectF;
  private Bitmap bmp;

  public CropedImageView getIvPicBeCroped() {
    return ivPicBeCroped;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.pic_crop_layout);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    Uri uri = Uri.parse(getIntent().getStringExtra("IMAGEURISTR"));
    cropShape = getIntent().getIntExtra("CROPSHATE", SHAPE_RECT);
    String p = GetPicPathFromUri.getRealPathFromUri(this, uri);
    // If the URI cannot be resolved to a file path, the screen finishes at once with
    // RESULT_CANCELED and sets up no views.
    if (p == null) {
      setResult(RESULT_CANCELED);
      Toast.makeText(CropImageActivity.this, "裁剪失败！", Toast.LENGTH_SHORT).show();
      finish();
      return;
    }
    int i = common.getPictureDegree(p);
    if (i != 0) {
      bmp = common.rotateBitmap(p, i);   // 把图片平正回来
    } else {
      bmp = BitmapFactory.decodeFile(p);
    }
    cropBoundView = findViewById(R.id.picCropView);
    ivPicBeCroped = findViewById(R.id.ivPicBeCroped);
    ImageView ivCropYes = findViewById(R.id.ivPicCropYes);
    ImageView ivCropCancel = findViewById(R.id.ivPicCropCancel);
    RadioGroup rbgCropTool = findViewById(R.id.rbgCropTool);
    rbPicCropRatio = findViewById(R.id.rbPicCropRatio);
    cropRectF = new RectF();
    ivRectF = new RectF();

    // Every frame change is passed to the image view. A drag also clears the ratio buttons,
    // because the frame no longer matches any preset. If the ratio fragment is found but has no
    // view, requireNonNull throws.
    cropBoundView.setOnCropViewChangeListener(new CropBoundView.OnCropViewChangeListener() {
      @Override
      public void onCropViewChange(RectF cropRectF, boolean isDrag) {
        ivPicBeCroped.setCropRectF(cropRectF);
        if (isDrag) {
          Fragment fragmentByTag = getSupportFragmentManager().findFragmentByTag("CropRatioFragment");
          if (fragmentByTag != null) {
            RadioGroup view = Objects.requireNonNull(fragmentByTag.getView()).findViewById(R.id.rbgCropRatioTool);
            if (view != null) {
              view.clearCheck();
            }
          }
        }
      }

      @Override
      public void onCropViewChangeComplete() {
        ivPicBeCroped.checkAndScaleBmp(false, 0, 0);
      }
    });

    //图片拖动变化，取消所有选中的RadioButton
    ivPicBeCroped.setOnCropedImageViewInteract(new CropedImageView.OnCropedImageViewInteract() {
      @Override
      public void onImageViewZoomByTouch() {
        Fragment fragmentByTag = getSupportFragmentManager().findFragmentByTag("CropZoomFragment");
        if (fragmentByTag != null) {
          RadioGroup view = Objects.requireNonNull(fragmentByTag.getView()).findViewById(R.id.rbgCropZoomTool);
          if (view != null) {
            view.clearCheck();
          }
        }
      }

      @Override
      public void onImageViewRotateByTouch() {
      }
    });

    //裁剪确定
    ivCropYes.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A tap that ButtonUtils.isFastClick reports as a repeat is ignored, so a second tap
        // cannot start another crop thread.
        if (ButtonUtils.isFastClick(-1)) {
          return;
        }
        final AlertDiagForToast dialog = new AlertDiagForToast(CropImageActivity.this, "正在剪裁...",
          0, 1);
        dialog.show();

        new Thread() {
          @Override
          public void run() {
            // A null URI shows the failure toast but still dismisses and finishes without
            // RESULT_OK. The toast and the dismiss-and-finish step both go to the main looper,
            // because this callback is reached from the worker thread's call.
            ivPicBeCroped.cropPic(new CropedImageView.CallBack() {
              @Override
              public void cropComplete(Uri uri) {
                if (uri != null) {
                  Intent i = new Intent();
                  i.putExtra("CROPRESULTURI", uri.toString());
                  setResult(RESULT_OK, i);
                } else {
                  runOnUiThread(() -> Toast.makeText(CropImageActivity.this, "裁剪失败,请重试", Toast.LENGTH_SHORT).show());
                }
                Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                  @Override
                  public boolean handleMessage(Message msg) {
                    if (msg.what == 1111) {
                      dialog.dismiss();
                      finish();
                    }
                    return false;
                  }
                });
                handler.sendEmptyMessage(1111);
              }
            });
          }
        }.start();
      }
    });

    //取消裁剪
    ivCropCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (ButtonUtils.isFastClick(-1)) {
          return;
        }
        setResult(RESULT_CANCELED);
        finish();
      }
    });
    //裁剪工具
    rbgCropTool.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {

        // Each tool replaces the fragment in flCropTool under a fixed tag, and the listeners above
        // look the fragments up by those tags. Only the zoom and rotate tools change the image
        // view's mode.
        switch (checkedId) {
          case R.id.rbPicCropRatio:
            getSupportFragmentManager().beginTransaction()
              .setCustomAnimations(R.anim.frag_slide_left_in, R.anim.frag_slide_right_out)
              .replace(R.id.flCropTool, CropRatioFragment.newInstance(), "CropRatioFragment")
              .commit();
            break;
          case R.id.rbPicCropZoom:
            getSupportFragmentManager().beginTransaction()
              .setCustomAnimations(R.anim.frag_slide_left_in, R.anim.frag_slide_right_out)
              .replace(R.id.flCropTool, CropZoomFragment.newInstance(null, null), "CropZoomFragment")
              .commit();
            ivPicBeCroped.setMode(2);
            break;
          case R.id.rbPicCropRotate:
            getSupportFragmentManager().beginTransaction()
              .setCustomAnimations(R.anim.frag_slide_left_in, R.anim.frag_slide_right_out)
              .replace(R.id.flCropTool, CropRotateFragment.newInstance(), "CropRotateFragment")
              .commit();
            ivPicBeCroped.setMode(3);
            break;
          default:
        }
      }
    });
    // Checking the radio button fires the listener above, which loads the ratio fragment. A round
    // crop starts with no tool selected, and its ratio button is hidden later.
    if (cropShape == SHAPE_RECT) {
      rbgCropTool.check(R.id.rbPicCropRatio);
    }

    // 获取图片位置大小信息
    ivPicBeCroped.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        ivRectF.left = ivPicBeCroped.getLeft();
        ivRectF.top = ivPicBeCroped.getTop();
        ivRectF.right = ivPicBeCroped.getRight();
        ivRectF.bottom = ivPicBeCroped.getBottom();
        ivPicBeCroped.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        cropRectF.left = ivRectF.left;
        cropRectF.right = ivRectF.right;

        // A wide view gets a frame covering the whole view. Otherwise the frame is a full-width
        // square, centred vertically and inset by 1 px. For example, with bounds 0, 0, 1080, 1920
        // the top is (1920 - 1080) / 2 + 1 = 421 and the bottom is 421 + 1078 = 1499.
        if (ivRectF.height() < ivRectF.width()) {
          cropRectF.top = ivRectF.top;
          cropRectF.bottom = ivRectF.bottom;
        } else {
          cropRectF.top = ivRectF.top + (ivRectF.height() - ivRectF.width()) / 2 + 1;
          cropRectF.bottom = cropRectF.top + ivRectF.width() - 2;
        }
        ivPicBeCroped.setIvRectF(ivRectF);
        // Round uses the square frame. Rect starts from the whole view, passing a copy of ivRectF.
        if (cropShape == SHAPE_ROUND) {
          cropBoundView.setCropRectF(cropRectF, false);
          rbPicCropRatio.setVisibility(View.GONE);
        } else {
          rbPicCropRatio.setVisibility(View.VISIBLE);
          cropBoundView.setCropRectF(new RectF(ivRectF), false);
        }
        // setShape comes after setCropRectF, but the overlay only invalidates there and does not
        // draw yet, so the first draw already uses the right shape.
        cropBoundView.setShape(cropShape);

        ivPicBeCroped.setCropShape(cropShape);
        // The bounds and the crop shape are given to the image view before the bitmap.
        ivPicBeCroped.setImageBitmap(bmp);
      }
    });
  }

  @Override
  public void onCropRatioClick(int op) {
    // f is the frame height. The width always stays the full view width. Op 2 is 4/3 of the width,
    // op 3 is the full height minus 2, op 4 is 2/3 and op 5 is 9/16. Any other op leaves f at 0,
    // which gives a zero-height frame at the centre.
    float f = 0;
    switch (op) {
      case 1:
        f = ivRectF.width(); // 正方形
        break;
      case 2:
        f = ivRectF.width() * 4 / 3;
        break;
      case 3:
        f = ivRectF.height() - 2;
        break;
      case 4:
        f = ivRectF.width() * 2 / 3;
        break;
      case 5:
        f = ivRectF.width() * 9 / 16;
        break;
      default:
        break;
    }

    // The frame is centred vertically, and each edge is clamped to the view on its own without
    // re-centring. For example, with bounds 0, 0, 1080, 1920 and op 5, f is 607.5 and the frame
    // runs from 656.25 to 1263.75. With a 1080 by 800 view and op 1, the frame would run from -140
    // to 940, and the clamps cut it to 0 to 800.
    cropRectF.top = ivRectF.top + (ivRectF.height() - f) / 2;
    cropRectF.bottom = cropRectF.top + f;

    if (cropRectF.top < ivRectF.top) {
      cropRectF.top = ivRectF.top;
    }

    if (cropRectF.bottom > ivRectF.bottom) {
      cropRectF.bottom = ivRectF.bottom;
    }
    // From here on the overlay holds this activity's cropRectF object instead of the copy made at
    // layout.
    cropBoundView.setCropRectF(cropRectF, false);
  }

  @Override
  public void onCropRotateFragClick(int op) {
    switch (op) {
      case 1:
        // Ops 1 and 2 rotate by plus or minus 15 and ops 3 and 4 flip the image. Any other op does
        // nothing.
        ivPicBeCroped.setRotateMatrixByCall(1, 15);
        break;
      case 2:
        ivPicBeCroped.setRotateMatrixByCall(2, -15);
        break;
      case 3:
        ivPicBeCroped.setHorizintalRotate();
        break;
      case 4:
        ivPicBeCroped.setVerticalRotate();
        break;
      default:
    }
  }

  @Override
  public void onCropZoomSelect(int op) {
    // The zoom op is passed on unchanged. Its meaning is defined by CropedImageView.
    ivPicBeCroped.setZoomMatrixByCall(op);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }
}
