/*
 * Lets the signed-in user edit profile fields and change the avatar, then submits them to the
 * server. initViews and initEvents fill the form from the launching intent and start a background
 * download of the current avatar. Gallery or camera picks come back through onActivityResult,
 * which records the chosen image in fileFullName or in the static takeFilePath. The save button
 * turns the on-screen labels back into request codes and passes them, with the chosen image, to
 * saveUserInfo, which on success stores the access token from the reply. Back navigation returns
 * the current avatar path to the caller as the "filepath" extra.
 */
package com.lanvador.ticket.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvador.ticket.BaseActivity;
import com.lanvador.ticket.R;
import com.lanvador.ticket.util.Contants;
import com.lanvador.ticket.util.DateUtils;
import com.lanvador.ticket.util.FileUtils;
import com.lanvador.ticket.util.HttpClientUtil;
import com.lanvador.ticket.util.JsonUtil;
import com.lanvador.ticket.util.PhotoUtils;
import com.lanvador.ticket.util.StringUtil;
import com.lanvador.ticket.util.UploadUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

//个人信息修改页面
public class UserModifyActivity extends BaseActivity implements View.OnClickListener, DialogInterface.OnClickListener, UploadUtil.OnUploadProcessListener
{
    private ImageView iv_back;
    private TextView tv_save;
    /**
     * Each row becomes a click target in initEvents, but only the avatar and ID type rows, the sex
     * row, the back icon and the save view have cases in onClick(View).
     */
    private RelativeLayout rl_avatar, rl_type, rl_id, rl_name, rl_sex, rl_age, rl_city, rl_phone;
    private ImageView iv_avatar;
    private TextView tv_idtype;
    private EditText et_idnum;
    private EditText et_age;
    private EditText et_city;
    private EditText et_name;
    private EditText et_phone;
    private TextView tv_sex;
    /**
     * Filled from the launching intent's extras in initEvents; the save button overwrites the
     * editable ones with the trimmed form contents before submitting.
     */
    String avatar = "", idtype = "", idnum = "", account = "", nickname = "", sex = "", age = "", city = "", phone = "";

    /**
     * Set by takePhoto to the file URI handed to the camera.
     */
    private Uri uri;
    //以下接口保存路径和名称
    public static String takeFilePath;
    /**
     * Avatar file from either the background download or a gallery pick; set to empty after a
     * camera crop so that the save button falls through to takeFilePath.
     */
    private String fileFullName;
    private static String photoPath;// selectPicture/takePhoto所建的空文件，选定照片后才用作头像
    /**
     * Read from the stored login_user data in initViews and replaced after each successful save
     * with the token in the server reply.
     */
    private String accesstoken;
    String path = "", filename = "", filePath;//保存头像的路径和文件名

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A recreated activity (non-null state) keeps the static path, so a photo taken before
        // recreation is still used.
        if (savedInstanceState == null)
        {// 新打开的页面不带上次拍的照片
            takeFilePath = null;
        }
        setContentView(R.layout.activity_user_modify);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews()
    {

        iv_back = (ImageView) findViewById(R.id.iv_user_modify_back);
        tv_save = (TextView) findViewById(R.id.tv_user_modify_save);
        rl_avatar = (RelativeLayout) findViewById(R.id.rl_user_modify_avatar);
        rl_type = (RelativeLayout) findViewById(R.id.rl_sh_modifypassword);
        rl_id = (RelativeLayout) findViewById(R.id.rl_user_modify_id);
        rl_name = (RelativeLayout) findViewById(R.id.rl_user_modify_name);
        rl_sex = (RelativeLayout) findViewById(R.id.rl_user_modify_sex);
        rl_age = (RelativeLayout) findViewById(R.id.rl_user_modify_age);
        rl_city = (RelativeLayout) findViewById(R.id.rl_user_modify_city);
        rl_phone = (RelativeLayout) findViewById(R.id.rl_user_modify_phone);
        iv_avatar = (ImageView) findViewById(R.id.iv_user_modify_avatar);
        tv_idtype = (TextView) findViewById(R.id.tv_user_modify_idtype);
        et_idnum = (EditText) findViewById(R.id.tv_user_modify_idnum);
        et_age = (EditText) findViewById(R.id.tv_user_modify_age);
        et_city = (EditText) findViewById(R.id.tv_user_modify_city);
        et_name = (EditText) findViewById(R.id.tv_user_modify_name);
        et_phone = (EditText) findViewById(R.id.tv_user_modify_phone);
        tv_sex = (TextView) findViewById(R.id.tv_user_modify_sex);

        // The token is loaded before initEvents can start any request that needs it.
        accesstoken = FileUtils.getAccessToken(UserModifyActivity.this, "login_user");

        // Downloaded avatars always go to the same file, so each download overwrites the previous
        // one.
        path = PhotoUtils.IMAGE_PATH + File.separator;
        filename = "avatar.png";
        filePath = path + filename;
    }

    @Override
    protected void initEvents()
    {
        iv_back.setOnClickListener(this);
        tv_save.setOnClickListener(this);
        rl_avatar.setOnClickListener(this);
        rl_type.setOnClickListener(this);
        rl_id.setOnClickListener(this);
        rl_name.setOnClickListener(this);
        rl_sex.setOnClickListener(this);
        rl_age.setOnClickListener(this);
        rl_city.setOnClickListener(this);
        rl_phone.setOnClickListener(this);
        // Precondition: the caller supplies sex and idtype, since the code below calls equals on
        // them directly and getStringExtra returns null for an absent key.
        avatar = getIntent().getStringExtra("avatar");
        idtype = getIntent().getStringExtra("idtype");
        idnum = getIntent().getStringExtra("idnum");
        account = getIntent().getStringExtra("account");
        nickname = getIntent().getStringExtra("name");
        sex = getIntent().getStringExtra("sex");
        age = getIntent().getStringExtra("age");
        city = getIntent().getStringExtra("city");
        phone = getIntent().getStringExtra("phone");
        // With no avatar URL a bundled default image is shown: the male one only when sex is
        // "man", the female one for any other value.
        if (StringUtil.isEmpty(avatar))
        {
            if (sex.equals("man"))
            {
                iv_avatar.setImageDrawable(getResources().getDrawable(R.mipmap.head_pic_default_man));
            } else
            {
                iv_avatar.setImageDrawable(getResources().getDrawable(R.mipmap.head_pic_default_woman));
            }
        } else
        {
            getAvatar(avatar);
        }
        // Only codes "1" and "2" change the label. idTypeCode starts at 1, so only the passport
        // case has to set it, which keeps the toggle in onClick in step with the label.
        if (idtype.equals("1"))
        {
            tv_idtype.setText("身份证");
        }
        if (idtype.equals("2"))
        {
            tv_idtype.setText("护照");
            idTypeCode = 2;
        }
        if (!StringUtil.isEmpty(idnum))
        {
            et_idnum.setText(idnum);
        }
        if (!StringUtil.isEmpty(nickname))
        {
            et_name.setText(nickname);
        }
        if (!StringUtil.isEmpty(sex))
        {
            if (sex.equals("man"))
            {
                tv_sex.setText("男");
            }
            if (sex.equals("female"))
            {
                tv_sex.setText("女");
            }
        }
        if (!StringUtil.isEmpty(age))
        {
            et_age.setText(age);
        }
        if (!StringUtil.isEmpty(city))
        {
            et_city.setText(city);
        }
        if (!StringUtil.isEmpty(phone))
        {
            et_phone.setText(phone);
        }
    }

    //通过Uri获取头像
    private void getAvatar(final String avatar)
    {
        // Runs the download off the main thread through putAsyncTask, inherited from BaseActivity.
        putAsyncTask(new AsyncTask<Void, Void, Boolean>()
        {
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                showLoadingDialog("正在获取头像，请稍后...");
                // While the download runs, the loading dialog cannot be dismissed by tapping
                // outside it.
                mLoadingDialog.setCanceledOnTouchOutside(false);
            }

            @Override
            protected Boolean doInBackground(Void... params)
            {
                try
                {
                    // Waits three seconds before each download.
                    Thread.sleep(3000);
                    // Any exception, including an interrupted sleep, is caught below and ends as
                    // false.
                    HttpClientUtil.download(avatar, path, filename);
                    return true;
                } catch (ClientProtocolException e)
                {
                    e.printStackTrace();
                } catch (IOException e)
                {
                    e.printStackTrace();
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                return false;

            }

            // Runs on the main thread, so the dialog is closed and the image view updated here.
            @Override
            protected void onPostExecute(Boolean result)
            {
                super.onPostExecute(result);
                dismissLoadingDialog();
                if (result)
                {
                    // Only after a successful download does the downloaded file count as the
                    // avatar to submit and to return to the caller.
                    fileFullName = filePath;
                    iv_avatar.setImageBitmap(BitmapFactory.decodeFile(filePath));//imageView显示保存到自己APP下的图片
                } else
                {
                    showLongToast("网络错误，获取头像失败，请退出重试");
                }
            }
        });

    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.iv_user_modify_back:
                Intent data = new Intent();
                // A camera photo wins over fileFullName here. The chosen path is also persisted
                // under "avatar_path" before the result is set.
                if (StringUtil.isEmpty(takeFilePath))
                {
                    data.putExtra("filepath", fileFullName);// 第一个参数是key，第二个是参数值
                    FileUtils.saveInFile(UserModifyActivity.this, fileFullName, "avatar_path");
                } else
                {
                    data.putExtra("filepath", takeFilePath);// 第一个参数是key，第二个是参数值
                    FileUtils.saveInFile(UserModifyActivity.this, takeFilePath, "avatar_path");
                }
                this.setResult(RESULT_OK, data); // 设置结果参数
                finish();
                break;
            case R.id.tv_user_modify_save:
                // The form shows labels, so the two ID type labels are mapped back to the codes
                // "2" and "1" the server takes; any other text is sent unchanged.
                idtype = tv_idtype.getText().toString().trim();
                if (idtype.equals("护照")) idtype = "2";
                if (idtype.equals("身份证")) idtype = "1";
                idnum = et_idnum.getText().toString().trim();
                nickname = et_name.getText().toString().trim();
                // Sex changes only for the two known labels; otherwise the earlier value is kept.
                String sex_tv = tv_sex.getText().toString().trim();
                if (sex_tv.equals("男")) sex = "man";
                if (sex_tv.equals("女")) sex = "female";
                age = et_age.getText().toString().trim();
                city = et_city.getText().toString().trim();
                phone = et_phone.getText().toString().trim();

                // Image priority: a downloaded or gallery file first, then a cropped camera photo,
                // else an empty avatar with a null type so that only the text fields are sent.
                if (!StringUtil.isEmpty(fileFullName))
                {
                    Log.i("fileFullName", fileFullName);
                    // The content type is guessed from the file name's extension; an extension the
                    // map does not know yields null.
                    FileNameMap fileNameMap = URLConnection.getFileNameMap();
                    String type = fileNameMap.getContentTypeFor(fileFullName);
                    saveUserInfo(fileFullName, type, idtype, idnum, nickname, sex, age, city, phone);
                } else if (!StringUtil.isEmpty(takeFilePath))
                {
                    Log.i("takeFilePath", takeFilePath);
                    FileNameMap fileNameMap = URLConnection.getFileNameMap();
                    String type = fileNameMap.getContentTypeFor(takeFilePath);
                    saveUserInfo(takeFilePath, type, idtype, idnum, nickname, sex, age, city, phone);
                } else
                {// 没有头像，只提交资料
                    saveUserInfo("", null, idtype, idnum, nickname, sex, age, city, phone);
                }
                break;
            case R.id.rl_user_modify_avatar://修改头像
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("请选择获取图片方式");
                // Item order matters: index 0 opens the gallery and index 1 the camera in
                // onClick(DialogInterface, int).
                builder.setItems(new String[]{"从相册选择", "拍摄照片"}, this).setNegativeButton(
                        "取消", null).show();
                break;
            case R.id.rl_sh_modifypassword:
                // Flips between the two ID types on each tap. idTypeCode and the label change
                // together, and the save button reads only the label.
                switch (idTypeCode)
                {
                    case 1:
                        tv_idtype.setText("护照");
                        idTypeCode = 2;
                        break;
                    case 2:
                        tv_idtype.setText("身份证");
                        idTypeCode = 1;
                        break;
                }
                break;
            case R.id.rl_user_modify_sex:
                // Toggles only between "man" and "female"; any other value leaves both the field
                // and the label unchanged.
                if (sex.equals("man"))
                {
                    tv_sex.setText("女");
                    sex = "female";
                } else if (sex.equals("female"))
                {
                    tv_sex.setText("男");
                    sex = "man";
                }
                break;

        }
    }

    @Override
    public void onBackPressed()
    {
        // Same result as the back icon, except that the path is not persisted under "avatar_path".
        Intent data = new Intent();
        if (StringUtil.isEmpty(takeFilePath))
        {
            data.putExtra("filepath", fileFullName);// 第一个参数是key，第二个是参数值
        } else
        {
            data.putExtra("filepath", takeFilePath);// 第一个参数是key，第二个是参数值
        }

        this.setResult(RESULT_OK, data); // 设置结果参数
        finish();
    }

    /**
     * Mirrors the ID type label using the same codes, 1 and 2, that the save button derives from
     * the label.
     */
    int idTypeCode = 1;

    /**
     * Submits the profile on a background task. When no image was chosen, avatar and avatar_type
     * arrive as "" and null.
     */
    private void saveUserInfo(final String avatar, final String avatar_type, final String idtype, final String idnum, final String nickname, final String sex, final String age, final String city, final String phone)
    {
        putAsyncTask(new AsyncTask<Void, Void, Boolean>()
        {
            private String resultString = null;

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                showLoadingDialog("正在提交，请稍候...");
            }

            @Override
            protected Boolean doInBackground(Void... params)
            {
                try
                {
                    // Same three-second wait before the request.
                    Thread.sleep(3000);
                    resultString = HttpClientUtil.editUserInfo(accesstoken, avatar, avatar_type, idtype, idnum, nickname, sex, age, city, phone);
                    // 响应中含有新的accesstoken，不写入日志
                    Log.i("---editUserInfo--", "response received");
                    // Success is a plain substring test. A reply starting {"code":0, passes, while
                    // {"code":1, or an empty reply fails.
                    if (StringUtil.isEmpty(resultString))
                    {
                        return false;
                    } else if (resultString.contains("\"code\":0"))
                    {
                        return true;
                    } else
                    {
                        return false;
                    }
                } catch (IOException e)
                {
                    e.printStackTrace();
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                super.onPostExecute(result);
                dismissLoadingDialog();
                if (result)
                {
                    showLongToast("修改成功");
                    try
                    {
                        // The data value is read as text and parsed again to get accesstoken. A
                        // missing key throws JSONException, which leaves the old token in place
                        // after the success toast has already been shown.
                        String data = new JSONObject(resultString).getString("data");
                        String resettoken = new JSONObject(data).getString("accesstoken");
                        String login_user_json = FileUtils.getFromFile(UserModifyActivity.this, "login_user");
                        // The new token goes into the stored text by plain string replacement, so
                        // every occurrence of the old token changes: with old "abc" and new "xyz",
                        // {"accesstoken":"abc"} becomes {"accesstoken":"xyz"}.
                        String str_after_replace = login_user_json.replace(accesstoken, resettoken);
                        FileUtils.saveInFile(UserModifyActivity.this, str_after_replace, "login_user");
                        // Later saves from this instance send the refreshed token.
                        accesstoken = resettoken;

                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                } else
                {
                    // An empty reply means no usable response. Otherwise JsonUtil.resolveMsg
                    // extracts the server's message, which is then shown.
                    if (StringUtil.isEmpty(resultString))
                    {
                        showLongToast("服务器错误，请重试");
                    } else
                    {
                        String msg = JsonUtil.resolveMsg(resultString);
                        showLongToast(msg);
                    }
                }
            }
        });
    }


    /**
     * Same flow as saveUserInfo, but posts through HttpClientUtil.doPostUploadFile without a
     * content type and does not refresh the stored access token.
     */
    private void doPostUpload(final String avatar, final String idtype, final String idnum, final String nickname, final String sex, final String age, final String city, final String phone)
    {
        putAsyncTask(new AsyncTask<Void, Void, Boolean>()
        {
            private String resultString = null;

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                showLoadingDialog("正在提交，请稍候...");
            }

            @Override
            protected Boolean doInBackground(Void... params)
            {
                try
                {
                    Thread.sleep(3000);
                    resultString = HttpClientUtil.doPostUploadFile(accesstoken, avatar, idtype, idnum, nickname, sex, age, city, phone);
                    Log.i("---doPostUploadFile--", resultString);
                    if (StringUtil.isEmpty(resultString))
                    {
                        return false;
                    } else if (resultString.contains("\"code\":0"))
                    {
                        return true;
                    } else
                    {
                        return false;
                    }
                } catch (IOException e)
                {
                    e.printStackTrace();
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                super.onPostExecute(result);
                dismissLoadingDialog();
                if (result)
                {
                    showLongToast("修改成功");
                } else
                {
                    if (StringUtil.isEmpty(resultString))
                    {
                        showLongToast("服务器错误，请重试");
                    } else
                    {
                        String msg = JsonUtil.resolveMsg(resultString);
                        showLongToast(msg);
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            // Gallery result from selectPicture. The picker may return a content URI instead of
            // writing to the requested file, so the image is copied into photoPath unless the
            // returned URI already points at that file.
            case 0:
                if (data != null && resultCode == RESULT_OK && data.getData() != null)
                {
                    Uri uri = data.getData();
                    String str = uri.toString();
                    String path = photoPath;// selectPicture所建的文件：相册多返回图片的content://地址，把图片存入此文件
                    if (!uri.equals(Uri.fromFile(new File(path))))
                    {
                        try
                        {
                            InputStream in = getContentResolver().openInputStream(uri);
                            OutputStream out = new FileOutputStream(path);
                            // Copies in 2048-byte chunks until read returns -1.
                            byte[] bs = new byte[2048];
                            int len;
                            while ((len = in.read(bs)) != -1)
                            {
                                out.write(bs, 0, len);
                            }
                            out.close();
                            in.close();
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // The gallery image becomes the avatar to submit, and takeFilePath is cleared
                    // so that both returning and saving use this file.
                    fileFullName = path;
                    takeFilePath = "";
                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    iv_avatar.setImageBitmap(bitmap);
                }
                break;
            case Contants.INTENT_REQUEST_CODE_MODIFY_USRINFO:
                if (requestCode == Contants.INTENT_REQUEST_CODE_MODIFY_USRINFO && resultCode == RESULT_OK)
                {
                    String name = data.getStringExtra("name");
                    String value = data.getStringExtra("value");
                }
                break;
            // Camera result from takePhoto: the photo is in the file that photoPath names. It then
            // goes to cropping with request code 2, and the crop is written back over the same
            // file.
            case 1:
                if (resultCode == RESULT_OK)
                {
                    takeFilePath = photoPath;
                    Log.i("--takeFilePath--", takeFilePath);
                    File file = new File(takeFilePath);
                    Uri imageUri = Uri.fromFile(file);
                    cropImageUri(imageUri, 200, 200, 2);
                }
                break;
            // Crop result: the image is read from takeFilePath, and fileFullName is cleared so
            // that a later save submits the camera photo.
            case 2:
                if (resultCode == RESULT_OK)
                {
                    Uri uri0 = Uri.fromFile(new File(takeFilePath));// 裁剪结果写在EXTRA_OUTPUT，data可能为空
                    String str = uri0.toString();
                    String path = str.substring(7, str.length());
                    iv_avatar.setImageBitmap(BitmapFactory.decodeFile(takeFilePath));
                    fileFullName = "";
                }
                break;

        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Indices follow the order of the dialog items built in onClick(View).
        if (which == 0)
        { // 打开相册调用裁剪
            selectPicture();
        }
        if (which == 1)
        {
            // 打开相机调用裁剪
            takePhoto();
        }
    }

    public void selectPicture()
    {
        // Asks the picker to crop to a 1:1, 200 by 200 image written to a fresh file; getPhotoPath
        // also records that file in photoPath for the request 0 branch of onActivityResult.
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        intent.putExtra("output", Uri.fromFile(FileUtils.createNewFile(getPhotoPath())));// 传递一个uri
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        startActivityForResult(intent, 0);
    }

    /**
     * Builds a new .jpg path in a fixed folder under external storage when it is mounted, or under
     * the system root directory otherwise, creating the folder if needed. As a side effect it
     * stores the path in the static photoPath, which onActivityResult later reads, so it must run
     * before the picker or camera starts.
     */
    public String getPhotoPath()
    {
        String sdDir;
        //判断SD卡是否存在
        boolean isSDcardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);// 判断sd卡是否存在
        if (isSDcardExist)
        {
            sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();// 获取根目录
        } else
        {
            sdDir = Environment.getRootDirectory().getAbsolutePath();
        }
        // 文件在sd卡中的路径
        String targetDir = sdDir + "/xiezou/xiezou_image";
        //判断文件夹是否存在，如果不存在就创建
        File file = new File(targetDir);
        if (!file.exists())
        {// 判断文件夹是否存在
            file.mkdirs();// 创建文件夹
        }
        // The file name comes from DateUtils.getStringNow(), so two calls that return the same
        // string yield the same path.
        photoPath = targetDir + "/" + DateUtils.getStringNow() + ".jpg";// 在图片文件夹的基础上创建文件名
        return photoPath;
    }

    public void takePhoto()
    {
        // 启动系统相机
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("android.intent.extra.title", "TakePhoto");
        // The empty file is created before the camera runs so that its URI can be passed as
        // EXTRA_OUTPUT.
        File file = FileUtils.createNewFile(getPhotoPath());
        uri = Uri.fromFile(file);
        //指定存储路径，这样就可以保存原图了
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Request code 1 sends the result to the camera branch of onActivityResult.
        startActivityForResult(intent, 1);
    }

    /**
     * Starts the system crop action with a square aspect ratio and the given output size. Input
     * and output use the same URI, so the crop overwrites the source file, and requestCode picks
     * the onActivityResult branch (2 for camera photos).
     */
    private void cropImageUri(Uri uri, int outputX, int outputY, int requestCode)
    {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra("return-data", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(intent, requestCode);
    }

    /**
     * Synchronous multipart upload through UploadUtil's shared instance: the file goes under the
     * field name "avatar", the text fields go as parameters, and the token goes in the query
     * string. It runs on the calling thread, including the three-second sleep before the result
     * toast.
     */
    private void uploadFile(String accesstoken, final String fileFullName, String idtype, String idnum, String nickname, String sex, String age, String city, String phone)
    {
        final String fileKey = "avatar";
        String requestURL = HttpClientUtil.SERVER + "user/editUserInfo?client=android&accesstoken=" + accesstoken;
        UploadUtil uploadUtil = UploadUtil.getInstance();
        // Registers this activity so that UploadUtil can report through the listener methods
        // below.
        uploadUtil.setOnUploadProcessListener(UserModifyActivity.this);  //设置监听器监听上传状态
        Map<String, String> params = new HashMap<String, String>();
        params.put("idtype", idtype);
        params.put("idnum", idnum);
        params.put("nickname", nickname);
        params.put("sex", sex);
        params.put("age", age);
        params.put("city", city);
        params.put("phone", phone);
        String result = uploadUtil.uploadFile(fileFullName, fileKey, requestURL, params);
        // An empty result is reported as a network error; otherwise the raw result text is shown.
        if (StringUtil.isEmpty(result))
        {
            showLongToast("网络错误，请重试");
        } else
        {
            try
            {
                Thread.sleep(3000);
                showLongToast(result);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Logs the response code and message and closes the loading dialog that initUpload opened.
     */
    @Override
    public void onUploadDone(int responseCode, String message)
    {
        Log.i("responseCode", "" + responseCode);
        Log.i("message", "" + message);
        dismissLoadingDialog();
    }

    /**
     * Progress updates are ignored.
     */
    @Override
    public void onUploadProcess(int uploadSize)
    {

    }

    @Override
    public void initUpload(int fileSize)
    {
        showLoadingDialog("正在上传，请稍候...");
    }


    /**
     * Logs orientation changes. For a landscape change, the orientation field of the given
     * Configuration is set to portrait before it is passed to the superclass.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        Log.i("UserInfoActivity", "onConfigurationChanged");
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            //  横向
            Log.i("UserInfoActivity", "横屏");
            newConfig.orientation = Configuration.ORIENTATION_PORTRAIT;
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            // 竖向
            Log.i("UserInfoActivity", "竖屏");
        }

        super.onConfigurationChanged(newConfig);
    }

}
