/*
 * Uploads a recording to the web service in chunks and then asks the service to transcribe it.
 * createAudio registers the recording and stores the returned fileId in a field. It then splits
 * the source file into chunk files under the record directory's usbfile folder and starts
 * uploadChunks, which sends one chunk per request and calls itself from the response callback
 * until the server reports the file merged; the chunk files are then deleted and initTrigger is
 * posted. resumeUpload rebuilds the chunk files without sending them, asks the server which chunk
 * numbers it already holds, and uploads only the rest. The fields chunkIndex, fileId and chunkList
 * are shared by these steps and changed on OkHttp callback threads, and fileId must be set before
 * any chunk is sent because every chunk carries it.
 */
package obmetor.record.launcher.util;

import android.app.Activity;
import android.util.Log;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obmetor.record.launcher.base.MyApplication;
import obmetor.record.launcher.bean.FileUploadBean;
import obmetor.record.launcher.bean.SceneBean;

public class UploadManager {
    /**
     * Position in the list now being passed to uploadChunks; it is reset to 0 before each new
     * sequence and advanced from the response callback.
     */
    private int chunkIndex=0;
    private final Activity activity;
    private MyApplication app;
    /**
     * Server id of the recording, set from the createAudio response or from the bean in
     * resumeUpload; it is sent with every chunk and to initTrigger.
     */
    private int fileId;
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmss");
    /**
     * Chunk beans from the last splitFile call, replaced on every call.
     */
    private ArrayList<FileUploadBean> chunkList;
    public UploadManager(Activity context){
        this.activity=context;
        app=(MyApplication)activity.getApplication();
        // Chunk files are written to this folder; mkdir creates only its last level, so the record
        // directory must already exist.
        File dir=new File(app.getRecordDir()+"/usbfile");
        if(!dir.exists()){
            dir.mkdir();
        }
    }
    /**
     * Maps the scene name saved in UserPrefs to its id among the app's scenes, with the first
     * match winning; an empty name or no match gives 1.
     */
    private int getSceneId(){
        ArrayList<SceneBean> scenes=app.getScenes();
        String name=UserPrefs.getInstance().getScene(activity);
        if(name.equals("")){
            return 1;
        }
        for(int i=0;i<scenes.size();i++){
            if(scenes.get(i).getName().equals(name)){
                return scenes.get(i).getId();
            }
        }
        return 1;
    }
    /**
     * Pen recordings (.opus) are keyed in the database by the recording path plus ".pcm", so
     * createAudio uses this name for the fileId update.
     */
    private String toPcmName(String path){
        return path+".pcm";
    }
//上传后软件内的语言转文字
    //发送上传完成的信号
    public  void initTrigger(int id){
        // Posts token and id as form fields to start transcription; the call is asynchronous and
        // its reply is only logged.
        Log.e("uplpod","开始转写"+id);
        String url = app.getWebUrl()+"/huisheng_api/initTrigger";
        OkHttpClient client = new OkHttpClient();
        FormBody.Builder builder = new FormBody.Builder();
        builder = builder.add("token",app.getWebToken())
                .add("id",id+"");
        Request request = new Request.Builder().url(url).post(builder.build()).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();

            }
            @Override
            public void onResponse(Call call, Response response) throws IOException, EOFException, InterruptedIOException, ProtocolException {
                String resbody=response.body().string();
                Log.e("uplpod", "success" + resbody);

            }
        });
    }

    /**
     * Sends only chunks[chunkIndex] per call, as a multipart form; chunkIndex must lie inside the
     * list, which therefore must not be empty.
     */
    public void uploadChunks(ArrayList<FileUploadBean> chunks){
        String url = app.getWebUrl()+"/huisheng_api/burstUpload";
        OkHttpClient client=new OkHttpClient();
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(300, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .writeTimeout(300, TimeUnit.SECONDS)
                .build();
        final FileUploadBean bean=chunks.get(chunkIndex);
        Log.e("uplpad",bean.getFilename()+bean.getFiletype());
        MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        RequestBody fileBody=null;
        // A chunk without a file is still posted, carrying just the metadata fields.
        if (bean.getFile()!=null) {
            //上传的文件类型
            fileBody = RequestBody.create(MediaType.get(bean.getFiletype()), bean.getFile());
            //参数分别为， 请求key ，文件名称 ， RequestBody
            multipartBodyBuilder.addFormDataPart("file", bean.getFile().getName(), fileBody);
        }
        Map<String,String> paramsMap=new HashMap<>();
        paramsMap.put("chunkNumber",bean.getChunkNumber()+"");
        paramsMap.put("totalChunks",bean.getTotalChunks()+"");
        paramsMap.put("identifier",bean.getIdentifier());
        paramsMap.put("filename",bean.getFilename());
        paramsMap.put("token",bean.getToken());
        // The fileid part comes from the shared field, not from the chunk bean, so it must be set
        // before the first call.
        paramsMap.put("fileid",fileId+"");
        Log.e("uplpad",bean.getToken()+".."+bean.getChunkNumber()+".."+bean.getTotalChunks()+".."+bean.getIdentifier()+".."+bean.getFilename()+".."+bean.getFiletype());
        //遍历map中所有参数到builder
        for (String key : paramsMap.keySet()) {
            multipartBodyBuilder.addFormDataPart(key, paramsMap.get(key));
        }
        //构造请求
        RequestBody requestBody = multipartBodyBuilder.build();
        Request request= new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
            // The request goes out on the client with 300-second connect, read and write timeouts;
            // the default client built above is dropped.
            client=okHttpClient;
        Call call=client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Log.e("uplpad",e.toString()+"0.0.");
                // A network failure ends the sequence: no chunk is retried, and only the
                // application's initialized flag is set.
                app.setInitialized(true);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException, EOFException, InterruptedIOException, ProtocolException {
                String res=response.body().string();
                Log.e("uplpad", "success" + res);
                try {
                    JSONObject jsonObject=new JSONObject(res);
                    // A true result moves to the next chunk unless this was the last one, where
                    // the index stays; a false result resends the same chunk at once, with no
                    // limit. For example, with three chunks, success on index 0 sends index 1.
                    if(jsonObject.getBoolean("result")){
                        if(chunkIndex<chunks.size()-1){
                            chunkIndex++;
                            uploadChunks(chunks);
                        }
                    }else{
                        uploadChunks(chunks);
                    }
                    // isMerged is read on every reply, after the next request may already be
                    // queued; when it is true, all chunk files in this list are deleted and
                    // transcription starts with fileId. A missing key throws JSONException, which
                    // is only logged.
                    if(jsonObject.getBoolean("isMerged")){
                        //合并完成删除所有切片
                        for(int i=0;i<chunks.size();i++){
                            File file=chunks.get(i).getFile();
                            file.delete();
                        }
                        //初始化转写
                        initTrigger(fileId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });

    }
    /*
     * 用于可重试上传
     * */
    public void resumeUpload(FileUploadBean bean){
        // Names are split on dots and only the first two segments are used, so the filename needs
        // at least one dot; for example, rec.wav gives chunk names rec_1.wav and rec_2.wav.
        String[] nameParts=bean.getFilename().split("\\.");
        // The stored fileid must be an integer string, or parseInt throws before any request is
        // made.
        fileId= Integer.parseInt(bean.getFileid());
        //删除存在的所有切片
        for(int i=0;i<=bean.getTotalChunks();i++) {
            String name = nameParts[0] + "_" + i + "." + nameParts[1];
            String path = app.getRecordDir() + "/usbfile/" + name;
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
        // With isResume true the split only writes chunk files; it runs on the caller's thread
        // before the status query.
        splitFile(bean,true);
        Log.e("uplpad","begin");
        String url = app.getWebUrl()+"/huisheng_api/burstUpload";
        OkHttpClient client=new OkHttpClient();
        OkHttpClient okHttpClient = client.newBuilder()
                .build();
        Request.Builder requestBuilder=new Request.Builder();
        // The query is a GET carrying identifier and filename, asking which chunk numbers the
        // server already holds.
        HttpUrl.Builder httpBuilder=HttpUrl.parse(url).newBuilder();
        httpBuilder.addQueryParameter("identifier",bean.getIdentifier());
        httpBuilder.addQueryParameter("filename",bean.getFilename());
        requestBuilder.url(httpBuilder.build());
        client=okHttpClient;
        Request request=requestBuilder.build();
        Log.e("uplpad",url+"?identifier="+bean.getIdentifier()+"&filename="+bean.getFilename());
        Call call=client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("uplpad",e.getMessage());

            }

            @Override
            public void onResponse(Call call, Response response)  {
                String json=null;
                try {
                    ArrayList<Integer> missingNumbers=new ArrayList<>();
                    ArrayList<FileUploadBean> missingChunks=new ArrayList<>();
                    int totalChunks=bean.getTotalChunks();
                    // Starts from every number from 1 to totalChunks and strikes out those the
                    // server lists.
                    for(int i=1;i<=totalChunks;i++){
                        missingNumbers.add(i);
                    }
                    json=response.body().string();
                    JSONObject jsonObject=new JSONObject(json);
                    JSONArray uploaded=(JSONArray)jsonObject.get("uploaded");
                    for(int i=0;i<uploaded.length();i++){
                        // Each entry must be a JSON integer, or the cast fails.
                        int num=(Integer)uploaded.get(i);
                        // remove(Integer) removes by value, not by index; for example, a total of
                        // 4 with uploaded [1,3] leaves [2,4].
                        missingNumbers.remove(Integer.valueOf(num));
                    }
                    Log.e("uplpad",totalChunks+".."+missingNumbers.toString());
                    for(int i=0;i<missingNumbers.size();i++ ){
                        int num=missingNumbers.get(i);
                        String[] nameParts=bean.getFilename().split("\\.");
                        // Uses the same name pattern as splitFile, built here from the bean's
                        // filename.
                        String name=nameParts[0]+"_"+num+"."+nameParts[1];
                        String path=app.getRecordDir()+"/usbfile/"+name;
                        File file=new File(path);
                        FileUploadBean uploadBean=new FileUploadBean();
                        uploadBean.setChunkNumber(num);
                        uploadBean.setFile(file);
                        uploadBean.setTotalChunks(bean.getTotalChunks());
                        uploadBean.setIdentifier(bean.getIdentifier());
                        uploadBean.setFilename(bean.getFilename());
                        uploadBean.setToken(bean.getToken());
                        uploadBean.setFileid(fileId+"");
                        uploadBean.setFiletype(bean.getFiletype());
                        missingChunks.add(uploadBean);
                    }
                    // When nothing is missing no upload starts, and initTrigger is not called from
                    // here.
                    if(missingChunks.size()>0) {
                        // The missing list is a new list, so the index must restart at its first
                        // entry.
                        chunkIndex=0;
                        uploadChunks(missingChunks);
                    }
                    Log.e("uplpad",uploaded.toString());
                } catch (IOException e) {
                    Log.e("uplpad",e.getMessage());
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.e("uplpad",json);
            }
        });
    }
    //文件切片
    public void splitFile(FileUploadBean bean,boolean isResume){
        //源文件
        File src=bean.getFile();
        // If the source file does not exist, chunkList stays empty and nothing is uploaded.
        chunkList=new ArrayList<>();
        if(src.exists()){
            try {
                FileInputStream inputStream =new FileInputStream(src.getPath());
                //每份1MB
                int len;
                int index=1;
                // Each read yields one chunk file of len bytes, at most 1,024,000; for example, a
                // 2,500,000-byte file read in full buffers gives chunks of 1,024,000, 1,024,000
                // and 452,000 bytes.
                byte[] data=new byte[1024000];
                //将文件分割成1M为单位的小文件放到FileUploadBean中
                while((len=inputStream.read(data))!=-1){
                    Log.e("uplpad",""+index);
                    String[] nameParts=src.getName().split("\\.");
                    Log.e("uplpad",app.getRecordDir()+"/usbfile/"+nameParts[0] + "_" + index + "."+nameParts[1]);
                    // The 1-based index is inserted after the first name segment, so chunk 2 of
                    // rec.wav becomes rec_2.wav, and an existing file of that name is overwritten.
                    FileOutputStream outputStream=new FileOutputStream(app.getRecordDir()+"/usbfile/"+nameParts[0] + "_" + index + "."+nameParts[1]);
                    outputStream.write(data,0,len);
                    outputStream.flush();
                    outputStream.close();
                    File file=new File(app.getRecordDir()+"/usbfile/"+nameParts[0] + "_" + index + "."+nameParts[1]);
                    FileUploadBean uploadBean=new FileUploadBean();
                    uploadBean.setFile(file);
                    uploadBean.setChunkNumber(index);
                    // totalChunks is copied from the bean rather than counted here, so the bean
                    // must already carry the number of chunks this split produces.
                    uploadBean.setTotalChunks(bean.getTotalChunks());
                    uploadBean.setIdentifier(bean.getIdentifier());
                    uploadBean.setFilename(bean.getFilename());
                    uploadBean.setToken(bean.getToken());
                    uploadBean.setFiletype(bean.getFiletype());
                    chunkList.add(uploadBean);
                    index++;
                }
                inputStream.close();
                // With isResume false, the upload starts at once from the first chunk.
                if(!isResume) {
                    chunkIndex=0;
                    uploadChunks(chunkList);
                }
            } catch (FileNotFoundException e) {
                Log.e("uplpad",""+e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                Log.e("uplpad",""+e.getMessage());
                e.printStackTrace();
            }
        }

    }
    //创建录音文件
    public void createAudio(final FileUploadBean bean){
        // Registers the recording with the server before any chunk is sent; formatName joins the
        // identifier with the filename's second dot segment, so identifier abc and rec.wav give
        // abc.wav.
        String url = app.getWebUrl()+"/huisheng_api/createAudio";
        OkHttpClient client=new OkHttpClient();
        String[] nameParts=bean.getFilename().split("\\.");
        String formatName=bean.getIdentifier()+"."+nameParts[1];
        FormBody.Builder builder = new FormBody.Builder();
        // A null fileid is sent as an empty string, and the scene id comes from getSceneId.
        builder = builder.add("token",bean.getToken())
                .add("identifier",bean.getIdentifier())
                .add("filename",bean.getFilename())
                .add("formatName",formatName)
                .add("id",app.getRecordingName())
                .add("did",app.getDeviceName())
                .add("manual",bean.getMode()+"")
                .add("fileid",bean.getFileid() == null ? "" : bean.getFileid())
                .add("scene",getSceneId()+"")
                .add("title",bean.getTitle());
        Request request = new Request.Builder().url(url).post(builder.build()).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                        e.printStackTrace();

            }
            @Override
            public void onResponse(Call call, Response response) throws IOException, EOFException, InterruptedIOException, ProtocolException {

                String resbody=response.body().string();
                Log.e("uplpod", "success" + resbody);
                try {
                    JSONObject jsonObject = new JSONObject(resbody);
                    int code = jsonObject.getInt("code");
                    // Only code 200 starts the split and upload; any other code is only logged.
                    if (code == 200) {
                        JSONObject child = jsonObject.getJSONObject("data");
                        // fileId is stored before splitFile because splitFile starts uploadChunks,
                        // which sends this field with each chunk.
                        fileId=child.getInt("fileId");
                        // The split and the first chunk request run on the OkHttp callback thread.
                        splitFile(bean,false);
                        Log.e("uplpod", "success" +fileId);
                        // The local Record row is updated with the server id only after the split
                        // has returned.
                        MeetingDao dao=new MeetingDao(activity);
                        // A pen recording's row is keyed by its pcm path, others by the file path
                        // itself.
                        if(bean.getFile().getPath().endsWith(".opus")){
                            dao.updateFileId(fileId+"",toPcmName(bean.getFile().getPath()));
                        }else{
                            dao.updateFileId(fileId+"",bean.getFile().getPath());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
