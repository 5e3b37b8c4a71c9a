/*
 * Performs blocking HTTP work on the IO dispatcher and reports the result through a (success,
 * text) callback. Each asynchronous operation is launched in a new RxLifeScope with block,
 * onError, onStart and onFinish handlers. A download streams a URL into a .tmp sibling of the
 * target and then renames it into place. A JSON post writes the request body and returns the
 * response text. A log upload zips the current log file, sends it with a device field as multipart
 * form data, and deletes the zip afterwards. The shared instance holds no fields, so these calls
 * do not depend on each other's order.
 */
package com.vallerex.net

import com.vallerex.cache.SpManager
import com.vallerex.extentions.RxLifeScope
import com.vallerex.utils.LogUtils
import com.vallerex.utils.TurnsUtils
import com.vallerex.utils.ZipFileUtil
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.net.URLConnection
import java.net.URLEncoder
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.charset.Charset
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HttpManager {

    companion object {
        /**
         * The instance is created once, on first access and under a lock, and then shared; the
         * constructor is still public, so other instances can also be made.
         */
        val init: HttpManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            HttpManager()
        }
    }

    /**
     * 根据路径获取文件的 MIME 类型
     */
    fun getMimeType(fileName: String): String {
        var type: String? = null
        val fileNameMap = URLConnection.getFileNameMap()
        try {
            // The name is URL-encoded before the extension lookup, which turns characters such as
            // spaces into URL-safe form; if the encoding is rejected, type stays null.
            type = fileNameMap.getContentTypeFor(URLEncoder.encode(fileName, "UTF-8"))
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        // A name the lookup does not recognise falls back to the generic binary type, so the
        // returned value is never null.
        if (type == null) {
            type = "application/octet-stream" // 默认类型
        }
        LogUtils.i("MimeType= $type")
        return type
    }

    /**
     * Downloads downloadUrl to saveFilePath. On success callBack gets (true, saveFilePath); on
     * failure it gets (false, message).
     */
    fun downloadlFile(
        saveFilePath: String,
        downloadUrl: String,
        callBack: (Boolean, String) -> Unit
    ) {
        RxLifeScope().launch(
            block = {
                var outputStream: FileChannel? = null
                var inputStream: InputStream? = null
                val tmpLocalFile = "$saveFilePath.tmp"
                try {
                    // Everything inside this block runs on the IO dispatcher, including the
                    // success callback, so callBack is invoked off the caller's thread.
                    withContext(Dispatchers.IO) {
                        val url = URL(downloadUrl)
                        inputStream = url.openStream()
                        // Opening with append set to false throws away any content left in the
                        // .tmp file by an earlier attempt.
                        outputStream = FileOutputStream(tmpLocalFile, false).channel

                        // 下载开始设置 TempFile文件的大小为0
                        outputStream?.truncate(0)
                        // Copies from position 0 until the stream reports its end. Writing under
                        // the .tmp name keeps a partial download from appearing at saveFilePath.
                        outputStream?.transferFrom(Channels.newChannel(inputStream), 0, Long.MAX_VALUE)
                        if (tmpLocalFile != saveFilePath) {
                            // After a successful rename the .tmp file no longer exists, so the
                            // cleanup in finally finds nothing to delete.
                            File(tmpLocalFile).renameTo(File(saveFilePath))
                        }
                        callBack.invoke(true, saveFilePath)
                    }
                } catch (e: MalformedURLException) {
                    // These two exceptions are caught here and do not reach onError, so callBack
                    // gets false for them here.
                    e.printStackTrace()
                    callBack.invoke(false, e.message ?: "")
                } catch (e: IOException) {
                    e.printStackTrace()
                    callBack.invoke(false, e.message ?: "")
                } finally {
                    // Each stream is closed in its own try, so an error while closing one does not
                    // skip closing the other or the temporary-file cleanup below.
                    try {
                        outputStream?.close()
                    } catch (e: IOException) {
                        // ignore
                    }
                    try {
                        inputStream?.close()
                    } catch (e: IOException) {
                        // ignore
                    }

                    // 如果下载未完整完成删除该无效文件
                    if (File(tmpLocalFile).exists()) {
                        // This is reached when the copy or the rename did not complete: the
                        // leftover temporary file is removed and the result is logged.
                        val deleteTmp = File(tmpLocalFile).delete()
                        LogUtils.e("UpGradeHelper", "delete tmp.length " + File(tmpLocalFile).length() + " path " + tmpLocalFile + " deleteTmp: $deleteTmp")
                    }
                }
            },
            onError = { throwable: Throwable ->
                LogUtils.i("downloadlFile error >>${throwable.message}")
                callBack.invoke(false, throwable.message ?: "")
            },
            onStart = {
                LogUtils.i("downloadlFile start")
            },
            onFinish = {
                LogUtils.i("downloadlFile finish")
            }
        )
    }

    /**
     * 发送post请求
     * @reqBodyJson 请求体
     * @url  url域名
     * @charset  编码方式
     */
    fun sendPostRequest(reqBodyJson: String, url: String, charset: String = "UTF-8",
                        callBack: (Boolean, String) -> Unit) {
        // Posts reqBodyJson and passes the response text to callBack. Success means a 200 status
        // with a non-empty body, so a 200 with an empty body is reported as false.
        RxLifeScope().launch(
            block = {
                LogUtils.i("readcard", "post params:>>$reqBodyJson;url:>>$url")
                val result = withContext(Dispatchers.IO) {
                    // This shadows the url parameter with the parsed URL.
                    val url = URL(url)
                    val urlConnection = url.openConnection() as HttpURLConnection
                    urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                    urlConnection.setRequestProperty("Accept", "*/*")
                    // Connecting and reading each get 30 000 ms; if either times out, an exception
                    // is thrown out of block.
                    urlConnection.connectTimeout = 1000 * 30
                    urlConnection.readTimeout = 1000 * 30
                    urlConnection.requestMethod = "POST"
                    urlConnection.useCaches = false
                    urlConnection.doOutput = true
                    urlConnection.doInput = true
                    // Closing the writer also closes the connection's output stream, which
                    // completes the request body before responseCode is read.
                    val outPrint = PrintWriter(OutputStreamWriter(urlConnection.outputStream, charset))
                    outPrint.print(reqBodyJson)
                    outPrint.flush()
                    outPrint.close()
                    // Reading responseCode sends the request and waits for the status line.
                    val resultCode = urlConnection.responseCode
                    // Any status other than 200 yields an empty string, and the callback then
                    // reports false.
                    if (HttpURLConnection.HTTP_OK != resultCode) {
                        urlConnection.disconnect()
                        return@withContext ""
                    }
                    val input = urlConnection.inputStream
                    val byteArrayOutputStream = ByteArrayOutputStream()
                    try {
                        val bytes = ByteArray(256)
                        var len = 0
                        // read returns -1 at the end of the stream. The loop stops on any count
                        // that is not positive and copies at most 256 bytes per pass.
                        while (input.read(bytes).also { len = it } > 0) {
                            byteArrayOutputStream.write(bytes, 0, len)
                        }
                    } finally {
                        input.close()
                        byteArrayOutputStream.close()
                        urlConnection.disconnect()
                    }
                    val out = byteArrayOutputStream.toByteArray()
                    // The response is decoded with the same charset that was used to encode the
                    // request body.
                    String(out, Charset.forName(charset))
                }
                callBack.invoke(result.isNotEmpty(), result)
            },
            onError = { throwable: Throwable ->
                callBack.invoke(false, "sendPostRequest error")
            },
            onStart = {

            },
            onFinish = {

            })
    }

    fun uploadLogFile(url: String, callBack: (Boolean, String) -> Unit) {
        // The name follows the pattern yyyy-MM-dd_HH:mm:ss_<deviceId>.zip, built from the time of
        // the call and the stored device id.
        val fileName = "${TurnsUtils.convertToString(Date(), "yyyy-MM-dd_HH:mm:ss")}_${SpManager.deviceId}.zip"
        // The zip is placed beside the log file, in the log file's parent directory.
        val logDir = File(LogUtils.getLogPath()).parentFile
        val logPath = logDir.absolutePath + File.separator + fileName
        val fileZip = File(logPath)
        val deviceId = "DEVICE_SN_PLACEHOLDER"

        LogUtils.e("压缩文件路径: ${fileZip.absolutePath}")
        RxLifeScope().launch(
            block = {
                val result = withContext(Dispatchers.IO) {
                    // The only source for the zip is the current log file.
                    val SRC: MutableList<File> = ArrayList()
                    SRC.add(File(LogUtils.getLogPath()))

                    // A failed zip and a non-200 status yield null, which maps to callBack(false,
                    // ""); exceptions also lead to false.
                    if (!ZipFileUtil.toZip(fileZip.absolutePath, SRC)) {
                        fileZip.delete()
                        LogUtils.e("ZipFileUtil 失败")
                        return@withContext null
                    }

                    // Separates the multipart parts: each part starts with -- followed by this
                    // value, and the body ends with the value followed by --.
                    val BOUNDARY = "----WebKitFormBoundary7MA4YWxkTrZu0gW"
                    val urlConnection = URL(url).openConnection() as HttpURLConnection
                    urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=$BOUNDARY")
                    urlConnection.doOutput = true
                    urlConnection.doInput = true
                    urlConnection.requestMethod = "POST"
                    urlConnection.setRequestProperty("Connection", "Keep-Alive")
                    urlConnection.setRequestProperty("Charset", "UTF-8")
                    urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; ONEPLUS A5000) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/87.0.4280.100 Mobile Safari/537.36")
                    urlConnection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.9")

                    urlConnection.connectTimeout = 1000 * 30
                    urlConnection.readTimeout = 1000 * 30
                    urlConnection.useCaches = false
                    urlConnection.connect()
                    val params = StringBuilder()
                    // Builds the text that comes before the file bytes: an snh part holding
                    // deviceId, then the file part's header with the zip name and MIME type,
                    // ending in a blank line.
                    params.append("--").append(BOUNDARY).append("\r\n")
                    params.append("Content-Disposition: form-data; name=\"snh\"\r\n\r\n")
                    params.append(deviceId).append("\r\n")
                    params.append("--").append(BOUNDARY).append("\r\n")
                    params.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(fileName)
                        .append("\"\r\n")
                    // The type is looked up from the zip's path and falls back to
                    // application/octet-stream.
                    params.append("Content-Type:").append(getMimeType(logPath)).append("\r\n\r\n")
                    val outputStream = urlConnection.outputStream
                    outputStream.write(params.toString().toByteArray())
                    // Streams the zip in 512-byte chunks, so the whole file is never held in
                    // memory.
                    FileInputStream(fileZip).use { inputStream ->
                        var len = 0
                        val buffer = ByteArray(512)
                        while (inputStream.read(buffer).also { len = it } != -1) {
                            outputStream.write(buffer, 0, len)
                        }
                    }
                    params.clear()
                    // The leading CRLF ends the file content before the closing delimiter.
                    params.append("\r\n")
                    params.append("--").append(BOUNDARY).append("--\r\n")
                    outputStream.write(params.toString().toByteArray())
                    outputStream.flush()
                    outputStream.close()
                    // responseCode is read only after the whole body has been written and the
                    // stream closed.
                    val resultCode = urlConnection.responseCode
                    LogUtils.e("上传日志文件code: $resultCode")
                    if (HttpURLConnection.HTTP_OK != resultCode) {
                        urlConnection.disconnect()
                        return@withContext null
                    }
                    val input = urlConnection.inputStream
                    val byteArrayOutputStream = ByteArrayOutputStream()
                    try {
                        val bytes = ByteArray(256)
                        var readLen = 0
                        while (input.read(bytes).also { readLen = it } > 0) {
                            byteArrayOutputStream.write(bytes, 0, readLen)
                        }
                    } finally {
                        input.close()
                        byteArrayOutputStream.close()
                        urlConnection.disconnect()
                    }
                    val out = byteArrayOutputStream.toByteArray()
                    // The response is always decoded as UTF-8 here, unlike in sendPostRequest.
                    String(out, Charsets.UTF_8)
                }
                callBack.invoke(result != null, result ?: "")
            },
            onError = { throwable: Throwable ->
                LogUtils.e("日志文件上传错误: ${throwable.message}")
                callBack.invoke(false, "网络错误 ${throwable.message}")
            },
            onStart = {
                LogUtils.e("开始上传日志文件..")
            },
            onFinish = {
                LogUtils.e("上传日志文件完毕！")
                if(fileZip.exists()) {
                    // onFinish removes the zip if it still exists; when zipping fails, the zip has
                    // already been deleted inside block.
                    fileZip.delete()
                }
            }
        )
    }
}
