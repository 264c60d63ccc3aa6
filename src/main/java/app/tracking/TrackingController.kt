/*
 * Keeps the app's local database, icon files and preference timestamps in step with a remote HTTPS
 * API, and uploads local like/play counters and the metrics log file. syncAll is the entry point:
 * it checks preferences, connectivity and device idle state, then either refreshes only the hot
 * videos or queues a full pass of the per-resource sync methods. All network work is posted to one
 * Handler bound to a shared background HandlerThread, so posted tasks run one after another in
 * posting order. ApiClient holds the shared helpers for authentication headers, reading response
 * bodies and turning JSON into Video objects while dropping blacklisted ones.
 */
package app.tracking

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.PowerManager
import android.util.Base64
import android.util.Log
import app.appliance.ApplianceCacheTask
import app.channels.ChannelSubscriptions
import app.db.ChannelSponsor
import app.db.Venue
import app.db.VideoDatabase
import app.db.VideoService
import app.db.VidemicDatabase
import app.helpers.AppPrefs
import app.helpers.ConnectivityUtils
import app.helpers.LanguageMapper
import app.helpers.VideoHash
import app.videos.Video
import com.google.firebase.messaging.FirebaseMessaging
import de.talbelor.VidemicApplication
import de.talbelor.activities.MainActivity
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.sql.SQLException
import java.util.Date
import java.util.LinkedHashSet
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Responsible for synchronizing local data with the server.
 */
class TrackingController(context: Context) {
	// members
	val appContext: Context = context
	val logTag: String = "TrackingController"
	/**
	 * Kept next to appContext and initialised from the same constructor argument; the methods
	 * below use either field interchangeably.
	 */
	val context: Context = context // Application context.
	/**
	 * Each instance gets its own Handler, but all of them post to the single companion
	 * workerThread, so tasks from every instance run on one thread in order.
	 */
	@JvmField
	val handler: Handler = Handler(workerThread.getLooper())

	// methods

	fun upgradeFcmToken() {
		// A missing preference counts as true, so a fresh install always asks Firebase for a
		// token.
		val requiresUpgrade: Boolean = AppPrefs.getPrefs(VidemicApplication.instance)
			.getBoolean("fcm_token_upgrade_required", true)
		if (requiresUpgrade) {
			val messaging = FirebaseMessaging.getInstance()
			val tokenTask = messaging.token
			// The token arrives asynchronously; this method does not clear the upgrade flag, so it
			// repeats on every call until something else sets the preference to false.
			tokenTask.addOnSuccessListener(FcmTokenListener(this))
		}
	}

	/**
	 * When hurry is false and less than SYNC_INTERVAL_MS has passed since the stored lastSync,
	 * only the hot-video list is refreshed; otherwise lastSync is updated first and the full sync
	 * is queued on the worker thread.
	 */
	fun syncAll(hurry: Boolean) {
		// A missing firstStart preference reads as true, so nothing syncs until it has been set to
		// false.
		if (AppPrefs.getPrefs(VidemicApplication.instance)
				.getBoolean("firstStart", true)
		) {
			return  // first start not finished yet
		}
		// If we're offline, don't bother
		if (!ConnectivityUtils.isOnline(appContext)) {
			// Every guard returns before anything is posted or lastSync is written, so a skipped
			// call leaves the interval untouched and the next call tries again.
			return
		}

		val pm: PowerManager =
			context.getSystemService(Context.POWER_SERVICE) as PowerManager
		// In Doze idle mode network access is restricted, so the whole sync is skipped.
		if (pm.isDeviceIdleMode()) {
			return
		}

		// sync in background
		if (likeSyncPending) {
			// The flag is tested here and again inside the task; if a sync already cleared it
			// between posting and running, the queued task does nothing.
			handler.post {
				if (likeSyncPending) {
					syncLikeAndPlay()
				}
			}
		}
		val now: Long = System.currentTimeMillis()
		val lastUpdate: Long = java.lang.Long.parseLong(
			AppPrefs.getPrefs(VidemicApplication.instance).getString("lastSync", "0")
		)
		// If the stored timestamp lies in the future (for example after a clock change), the
		// subtraction uses 0, so the elapsed value equals now and a full sync runs. Example:
		// lastUpdate 1000 and now 5000 give 4000 ms, which is below the two-hour interval.
		val lastSync = now - (if (System.currentTimeMillis() <= lastUpdate) 0 else lastUpdate)
		// The hurry flag forces a full sync whatever the stored timestamp.
		if (!hurry && lastSync < SYNC_INTERVAL_MS) {
			// too early for a full sync, only refresh the hot videos
			handler.post {
				val requestContext: Context = appContext
				val requestUrl: String =
					"https://api.service.example/api/video/hot?language=" + LanguageMapper.getLanguageCode()
				var connection: HttpURLConnection? = null
				try {
					// The cast assumes an https URL; applyRequestHeaders adds credentials only to
					// HttpsURLConnection instances.
					connection = URL(requestUrl).openConnection() as HttpsURLConnection
					ApiClient.applyRequestHeaders(connection, requestContext)
					connection.setRequestMethod("GET")
					connection.setDoInput(true)
					connection.setDoOutput(false)
					connection.setRequestProperty("Content-Type", "application/json")
					// On a non-200 reply the body and message are read and thrown away; no
					// database change is made.
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						ApiClient.readResponseBody(connection)
						connection.getResponseMessage()
					} else {
						// The fetched videos get category 0 from parseVideos, which also drops
						// blacklisted ones, and are then inserted rather than fully synced.
						val db = VidemicDatabase(requestContext)
						db.insertVideos(
							ApiClient.parseVideos(ApiClient.readResponseBody(connection), 0, db)
						)
					}
				} catch (e: IOException) {
					// fail for now
				} catch (e: JSONException) {
					// fail for now
				} finally {
					connection?.disconnect()
				}
			}
			return
		}
		// The timestamp is written before any request runs, so a full sync that later fails still
		// counts as done for the next two hours unless a hurried call comes in.
		val timeNow: String = System.currentTimeMillis().toString()
		AppPrefs.editPrefs()
			.putString("lastSync", timeNow)
			.apply()
		// Retrieve deletions and insertions from server.
		handler.post {
			// In ad mode only the appliance cache upload and the per-advertiser channel videos are
			// synced; channels, sponsors, locations and the other data are skipped.
			if (AppPrefs.isAdMode()) {
				// Posting from inside a running task puts the uploader behind the current task, so
				// it starts only after syncChannelVideos and anything else in this task have
				// finished.
				handler.post(
					ApplianceCacheUploader(
						this@TrackingController
					)
				)
				// Runs synchronously inside this task, before the uploader posted just above.
				syncChannelVideos()
			} else {
				// These calls run synchronously, one after another, on the worker thread. Services
				// and channels are stored before sponsors and locations, which refer to channel
				// tags.
				syncVideoServices()
				syncChannels()
				syncSponsors()
				syncLocations()
				syncGlobalScheduleState()
				syncBlacklist()
				// postDeferredSync and syncGlobalScheduleState only queue their work, so it runs
				// after the rest of this task, including the log upload.
				postDeferredSync()
				// Runs last in the synchronous chain, after the blacklist has been fetched, so
				// parseVideos can filter against the stored blacklist.
				fetchVideosByTag()
				// Upload the log file
				if (ConnectivityUtils.shouldUploadLogs(appContext)) {
					// The cast assumes the application object is a VidemicApplication; otherwise
					// the ClassCastException escapes this posted task.
					val application: VidemicApplication =
						appContext.getApplicationContext() as VidemicApplication
					val logXml: File = application.metrics.logFile
					// Locks on this File instance so that other code synchronizing on the same
					// instance cannot write to the log while it is streamed and truncated.
					synchronized(logXml) {
						var urlConnection: HttpURLConnection? = null
						var inputStream: FileInputStream? = null
						val charset: String = "UTF-8"
						try {
							inputStream = FileInputStream(logXml)
							// A hexadecimal millisecond timestamp serves as the multipart
							// boundary; it only needs to be absent from the uploaded bytes.
							val boundary: String = java.lang.Long.toHexString(
								System.currentTimeMillis()
							) // Unique boundary from the current time.
							val apiUrl: String = "https://api.service.example/logs/"
							val requestUrl = URL(apiUrl)
							urlConnection =
								requestUrl.openConnection() as HttpsURLConnection
							ApiClient.applyRequestHeaders(urlConnection, appContext)
							urlConnection.setRequestMethod("POST")
							urlConnection.setDoOutput(true)
							urlConnection.setDoInput(true)
							urlConnection.setRequestProperty(
								"Content-Type",
								"multipart/form-data; boundary=$boundary"
							)
							// Text headers go through the PrintWriter while the file bytes are
							// written straight to outputStream. Each text part is flushed before
							// raw bytes follow, so the two streams never interleave out of order.
							val outputStream: OutputStream = urlConnection.getOutputStream()
							// true = autoFlush, important!
							val writer =
								PrintWriter(
									OutputStreamWriter(outputStream, charset),
									true
								)
							// add user id
							writer.append("--").append(boundary).append("\r\n")
							writer.append("Content-Disposition: form-data; name=\"user_id\"")
								.append("\r\n")
							writer.append("Content-Type: text/plain; charset=").append(charset)
								.append(
									"\r\n"
								)
							// The user_id form field carries the stored tag name as plain text.
							writer.append("\r\n").append(AppPrefs.getTagName())
								.append("\r\n")
								.flush()
							// add file
							writer.append("--").append(boundary).append("\r\n")
							// The file part uses the log file's own name as its filename, and
							// guessContentTypeFromName derives the part's Content-Type from that
							// name.
							writer.append(
								"Content-Disposition: form-data; name=\"logfile\"; filename=\""
							)
								.append(logXml.getName())
								.append("\"")
								.append("\r\n")
							writer.append("Content-Type: ")
								.append(URLConnection.guessContentTypeFromName(logXml.getName()))
								.append("\r\n")
							writer.append("Content-Transfer-Encoding: binary").append("\r\n")
							writer.append("\r\n").flush()
							// Copies the file in 8 KiB chunks until read returns -1 at end of
							// file. An empty log still sends a valid, empty file part.
							val buffer = ByteArray(8192)
							var bytesRead: Int
							bytesRead = inputStream.read(buffer)
							while (bytesRead != -1) {
								outputStream.write(buffer, 0, bytesRead)
								bytesRead = inputStream.read(buffer)
							}
							// The raw stream is flushed before the closing CRLF and boundary go
							// through the writer, which keeps the bytes in order.
							outputStream.flush()
							writer.append("\r\n").flush()
							// The closing boundary carries the trailing "--" that ends the
							// multipart body.
							writer.append("--").append(boundary).append("--").append("\r\n")
								.flush()
							// Only an HTTP 200 empties the log, by truncating the file in place to
							// length 0. The File object and any lock on it stay the same.
							if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
								val random = RandomAccessFile(
									logXml,
									"rw"
								)
								try {
									// Closing in finally releases the file handle even if
									// setLength throws.
									random.setLength(0)
								} finally {
									random.close()
								}
							} else {
								// On other status codes the response is read to the end and
								// discarded, and the log is kept for the next attempt.
								val reader =
									BufferedReader(
										InputStreamReader(
											urlConnection.getInputStream()
										)
									)
								var line: String? =
									reader.readLine()
								while (line != null) {
									line =
										reader.readLine()
								}
								reader.close()
							}
						} catch (e: IOException) {
							// fail for now
						} catch (t: Throwable) {
							// Any other failure is logged but does not escape, so the posted task
							// ends normally.
							Log.e(logTag, "Unknown error while uploading log files", t)
						} finally {
							try {
								inputStream?.close()
							} catch (e: IOException) {
								// ignore
							}
							if (urlConnection != null) {
								urlConnection.disconnect()
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Syncs deleted videos that are now blacklisted.
	 */
	public fun syncBlacklist() {
		val applicationContext: Context = context
		val logTag: String = logTag
		var urlConnection: HttpURLConnection? = null
		try {
			// build request url
			val requestUrl =
				URL("https://api.service.example/api/blacklist/")
			urlConnection = requestUrl.openConnection() as HttpsURLConnection
			ApiClient.applyRequestHeaders(
				urlConnection, appContext
			)
			urlConnection.setRequestMethod("GET")
			urlConnection.setDoInput(true)
			urlConnection.setDoOutput(false)
			val responseCode: Int = urlConnection.getResponseCode()
			// Any status other than 200 ends the method quietly, and the local data stays as it
			// was.
			if (responseCode == HttpsURLConnection.HTTP_OK) {
				// read response
				val response = StringBuilder()
				val reader =
					BufferedReader(InputStreamReader(urlConnection.getInputStream()))
				var line: String? =
					reader.readLine()
				while (line != null) {
					response.append(line)
					line = reader.readLine()
				}
				reader.close()
				val db: VidemicDatabase = VidemicDatabase(applicationContext)
				val responseString: String = response.toString()
				if (responseString != null && responseString.length > 0) {
					// The body is expected to be a JSON array of id strings. Ids that do not match
					// a stored video are ignored.
					val ids: JSONArray = JSONArray(responseString)
					val length: Int = ids.length()
					for (i in 0 until length) {
						val id: String = ids.getString(i)
						val video = db.getVideo(VideoHash(id), null)
						if (video != null) {
							ChannelSubscriptions.setSubscribed(
								applicationContext,
								VideoHash(id),
								false
							)
						}
					}
				}
			}
		} catch (e: IOException) {
			Log.e(logTag, "Failed to get deletions", e)
		} catch (e: JSONException) {
			Log.e(logTag, "Failed to parse deletions json response", e)
		} catch (t: Throwable) {
			Log.e(logTag, "Unknown error while retrieving deletions", t)
		} finally {
			urlConnection?.disconnect()
		}
	}

	/**
	 * Downloads the channel list for the current language, saves each channel and its Base64 icon,
	 * then deletes every stored channel whose tag was not in the response.
	 */
	public fun syncChannels() {
		// setup objects and flags
		val applicationContext: Context = appContext
		val logTag: String = logTag
		var urlConnection: HttpURLConnection? = null
		try {
			// setup request for the channel list
			val requestUrl =
				URL("https://api.service.example/channels?language=" + LanguageMapper.getLanguageCode())
			urlConnection = requestUrl.openConnection() as HttpsURLConnection
			ApiClient.applyRequestHeaders(
				urlConnection, applicationContext
			)
			urlConnection.setRequestMethod("GET")
			urlConnection.setDoInput(true)
			urlConnection.setDoOutput(false)

			val responseCode = urlConnection.getResponseCode()
			if (responseCode != HttpURLConnection.HTTP_OK) {
				Log.e(
					logTag,
					"Failed to retrieve the channels. Received " + responseCode
							+ " from server: " + urlConnection.getResponseMessage()
				)
				return
			}
			val responseString = StringBuilder()
			val bufferedReader =
				BufferedReader(InputStreamReader(urlConnection.getInputStream()))
			var line: String? =
				bufferedReader.readLine()
			while (line != null) {
				responseString.append(line)
				line = bufferedReader.readLine()
			}
			bufferedReader.close()
			val responseStr: String = responseString.toString()

			// handle response
			val videosArray = JSONArray(responseStr)

			// store the channels in the database
			val db: VidemicDatabase = VidemicDatabase(applicationContext)
			// Collects every tag seen in this response; the clean-up loop below deletes stored
			// channels whose tag is missing from it.
			val activeChannelTags = LinkedHashSet<String>()
			// iterate over received channels
			val length2 = videosArray.length()
			for (i in 0 until length2) {
				// read json data
				val json = videosArray.getJSONObject(i)
				val placesArray = json.getJSONArray("places")
				val languagesArray = json.getJSONArray("languages")

				val title = json.getString("name")
				// The first character of the hashtag is dropped, so "#news" becomes "news". An
				// empty hashtag throws and is caught by the Throwable handler.
				val tag = json.getString("hashtag").substring(1)
				val category = json.getString("category")
				val creators = ArrayList<String>()
				val actors = ArrayList<String>()
				val isPrivate = false
				val channelType = json.getInt("channeltype")
				// The server sends seconds and Date expects milliseconds, so 60 becomes 60000.
				val channelTime = json.getInt("channeltime").toLong() * 1000
				val endDate = Date(channelTime)
				val description = json.getString("description")
				val social_links = json.getString("social_links")
				val always_visible =
					json.getBoolean("always_visible") // true for always visible channel
				val program = json.getString("program") // program of the channel
				val subscriberCount = json.getInt("subs")
				val ranking = json.getInt("ranking")
				val promoted = json.getBoolean("promoted")
				val promotionTitle = json.getString("promo_title")
				val promotionLabel = json.getString("promo_text")
				val ad_display_rules = json.getString("ad_display_rules")
				val ads = json.getString("ads")

				val channel = Venue(
					title,
					tag,
					category,
					creators,
					actors,
					isPrivate,
					channelType,
					endDate,
					description,
					social_links,
					always_visible,
					program,
					subscriberCount,
					ranking,
					null,
					null,
					promoted,
					promotionTitle,
					promotionLabel,
					0,
					ad_display_rules,
					ads,
					null
				)
				channel.addPlaces(placesArray)
				channel.addLanguages(languagesArray)

				activeChannelTags.add(channel.tag)
				// The tag is recorded even when saving fails, so a channel that fails to save is
				// not deleted in the clean-up below.
				val success = db.saveChannel(channel)
				if (success) {
					// save icon
					val icon = Base64.decode(json.getString("image"), 0)
					val icon_file: File = channel.getIconFile()
					val outputStream: OutputStream = BufferedOutputStream(FileOutputStream(icon_file))
					outputStream.write(icon)
					outputStream.close()
				}
			}
			// remove channels with tags not in the resulting set of active tags
			for (channel in db.getChannels(null)) {
				if (!activeChannelTags.contains(channel.tag)) {
					db.deleteChannel(channel)
				}
			}
		} catch (e: IOException) {
			// IOException can also come from the request itself, not only from writing icons.
			Log.e(logTag, "Failed to save the channel icons", e)
		} catch (e: JSONException) {
			Log.e(logTag, "Failed to read the JSON response", e)
		} catch (e: SQLException) {
			Log.e(logTag, "Failed to store the channels", e)
		} catch (t: Throwable) {
			Log.e(logTag, "Unknown error while downloading the channel tags", t)
		} finally {
			urlConnection?.disconnect()
		}
	}

	/**
	 * Posts the language to the videos-by-tag endpoint with the user's tag in a header, then syncs
	 * the returned videos into the database, with UI broadcasts before and after.
	 */
	public fun fetchVideosByTag() {
		val requestContext: Context = appContext
		// Tells the UI a fetch has started; "videos_updated" below marks its end.
		MainActivity.sendLocalBroadcast(
			context,
			"blink_icon"
		)
		var connection: HttpURLConnection? = null
		try {
			connection =
				URL("https://api.service.example/videos-by-tag/").openConnection() as HttpsURLConnection
			ApiClient.applyRequestHeaders(connection, requestContext)
			// The user is identified by a request header, not in the JSON body.
			connection.setRequestProperty("user_id", AppPrefs.getTagName())
			connection.setRequestMethod("POST")
			connection.setDoInput(true)
			connection.setDoOutput(true)
			connection.setRequestProperty("Content-Type", "application/json")

			val data = JSONObject()
			data.put("language", LanguageMapper.getLanguageCode())

			val writer =
				BufferedWriter(OutputStreamWriter(connection.getOutputStream(), "UTF-8"))
			writer.write(data.toString())
			writer.flush()
			writer.close()
			// Closing the stream again after the writer has closed it has no further effect; the
			// request is sent when the response code is read.
			connection.getOutputStream().close()

			// This return skips the closing "videos_updated" broadcast. IOException and
			// JSONException still reach it, because they are caught and execution continues.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				ApiClient.readResponseBody(connection)
				connection.getResponseMessage()
				return
			}

			val db: VidemicDatabase = VidemicDatabase(requestContext)
			val responseText: String = ApiClient.readResponseBody(connection)
			val videos: ArrayList<Video> = ApiClient.parseVideos(responseText, 0, db)
			// Unlike the hot-video path, this uses syncVideos with the whole parsed list, after
			// blacklisted entries have been dropped.
			db.syncVideos(videos)
		} catch (e: IOException) {
			// fail for now
		} catch (e: JSONException) {
			// fail for now
		} finally {
			if (connection != null) {
				connection.disconnect()
			}
		}

		MainActivity.sendLocalBroadcast(
			requestContext,
			"videos_updated"
		)
	}

	/**
	 * Replaces the whole channel_sponsor table with the server's list and writes one image file
	 * per sponsor.
	 */
	public fun syncSponsors() {
		val logTag: String = logTag
		var urlConnection: HttpURLConnection? = null
		try {
			// build request url
			val requestUrl =
				URL("https://api.service.example/api/sponsors/")
			urlConnection = requestUrl.openConnection() as HttpsURLConnection
			ApiClient.applyRequestHeaders(
				urlConnection, appContext
			)
			urlConnection.setRequestMethod("GET")
			urlConnection.setDoInput(true)
			urlConnection.setDoOutput(false)
			val responseCode: Int = urlConnection.getResponseCode()
			if (responseCode == HttpsURLConnection.HTTP_OK) {
				// read response
				val response = StringBuilder()
				val reader =
					BufferedReader(InputStreamReader(urlConnection.getInputStream()))
				var line: String? =
					reader.readLine()
				while (line != null) {
					response.append(line)
					line = reader.readLine()
				}
				reader.close()
				val responseString: String = response.toString()
				if (responseString != null && responseString.length > 0) {
					val applicationContext: Context = context
					val db: VidemicDatabase = VidemicDatabase(applicationContext)
					// The JSON is parsed before the delete, so a malformed body leaves the old
					// sponsors untouched. An error partway through the loop leaves only the
					// sponsors inserted so far.
					val payload: JSONArray = JSONArray(responseString)
					db.helper.getWritableDatabase().delete("channel_sponsor", null, null)
					val length: Int = payload.length()
					for (i in 0 until length) {
						val ad: JSONObject = payload.getJSONObject(i)
						val title: String = ad.getString("title")
						val image_path: String = ad.getString("url")
						val type: String = ad.getString("sponsor_type")
						val channel_tag: String =
							ad.getString("channel_hashtag").substring(1)
						val sponsor: ChannelSponsor =
							ChannelSponsor(title, image_path, type, channel_tag)
						db.insertChannelSponsor(sponsor)
						// save icon
						val icon = Base64.decode(ad.getString("image"), 0)
						val icon_file: File = sponsor.getImageFile()
						val outputStream: OutputStream =
							BufferedOutputStream(FileOutputStream(icon_file))
						outputStream.write(icon)
						outputStream.close()
					}
				}
			}
		} catch (e: IOException) {
			Log.e(logTag, "Failed to get deletions", e)
		} catch (e: JSONException) {
			Log.e(logTag, "Failed to parse deletions json response", e)
		} catch (t: Throwable) {
			Log.e(logTag, "Unknown error while retrieving deletions", t)
		} finally {
			urlConnection?.disconnect()
		}
	}

	/**
	 * Replaces the location table with the server's list. Each row links a location id and title
	 * to a channel tag.
	 */
	public fun syncLocations() {
		val logTag: String = logTag
		var urlConnection: HttpURLConnection? = null
		try {
			// build request url
			val requestUrl =
				URL("https://api.service.example/api/location/")
			urlConnection = requestUrl.openConnection() as HttpsURLConnection
			ApiClient.applyRequestHeaders(
				urlConnection, appContext
			)
			urlConnection.setRequestMethod("GET")
			urlConnection.setDoInput(true)
			urlConnection.setDoOutput(false)
			val responseCode: Int = urlConnection.getResponseCode()
			if (responseCode == HttpsURLConnection.HTTP_OK) {
				// read response
				val response = StringBuilder()
				val reader =
					BufferedReader(InputStreamReader(urlConnection.getInputStream()))
				var line: String? =
					reader.readLine()
				while (line != null) {
					response.append(line)
					line = reader.readLine()
				}
				reader.close()
				val responseString: String = response.toString()
				if (responseString != null && responseString.length > 0) {
					val applicationContext: Context = context
					val dbHelper: SQLiteOpenHelper =
						VidemicDatabase(applicationContext).helper
					// Parsing comes before the delete, so an unparseable body keeps the existing
					// rows; an exception inside the loop leaves the table partly filled.
					val payload = JSONArray(responseString)
					dbHelper.getWritableDatabase().delete("location", null, null)
					val length = payload.length()
					for (i in 0 until length) {
						val locationJson: JSONObject = payload.getJSONObject(i)
						val location_id: String = locationJson.getString("location_id")
						val location_title: String = locationJson.getString("title")
						val tag_name: String = locationJson.getString("channel_hashtag")
							.substring(1)
						val cv: ContentValues = ContentValues()
						cv.put("location_id", location_id)
						cv.put("title", location_title)
						cv.put("channel_tag", tag_name)
						// Inserts go through the helper's writable database directly, each as its
						// own statement with no surrounding transaction.
						dbHelper.getWritableDatabase().insert("location", null, cv)
					}
				}
			}
		} catch (e: IOException) {
			Log.e(logTag, "Failed to get locations", e)
		} catch (e: JSONException) {
			Log.e(logTag, "Failed to parse locations json response", e)
		} catch (t: Throwable) {
			Log.e(logTag, "Unknown error while retrieving locations", t)
		} finally {
			urlConnection?.disconnect()
		}
	}

	/**
	 * Adds each video service from the server, with its per-language phrases, and writes its icon.
	 * Stored services are not deleted here.
	 */
	public fun syncVideoServices() {
		// setup objects and flags
		val logTag: String = logTag
		var urlConnection: HttpURLConnection? = null
		try {
			// build request url
			val requestUrl =
				URL("https://api.service.example/api/video_services/")
			urlConnection = requestUrl.openConnection() as HttpsURLConnection
			ApiClient.applyRequestHeaders(
				urlConnection, appContext
			)
			urlConnection.setRequestMethod("GET")
			urlConnection.setDoInput(true)
			urlConnection.setDoOutput(false)
			val responseCode: Int = urlConnection.getResponseCode()
			if (responseCode == HttpsURLConnection.HTTP_OK) {
				// read response
				val response = StringBuilder()
				val bufferedReader =
					BufferedReader(InputStreamReader(urlConnection.getInputStream()))
				var line: String? =
					bufferedReader.readLine()
				while (line != null) {
					response.append(line)
					line = bufferedReader.readLine()
				}
				bufferedReader.close()
				val responseString: String = response.toString()
				if (responseString != null && responseString.length > 0) {
					val applicationContext: Context = context
					val db: VidemicDatabase = VidemicDatabase(applicationContext)
					val payload: JSONArray = JSONArray(responseString)
					val length: Int = payload.length()
					for (i in 0 until length) {
						val ad: JSONObject = payload.getJSONObject(i)
						val service: VideoService = VideoService(
							ad.getString("short_name"),
							ad.getString("phrase_en"),
							ad.getString("phrase_de"),
							ad.getString("phrase_ru"),
							ad.getString("phrase_fr"),
							ad.getString("phrase_es")
						)
						// The icon is written only when the insert reports success.
						val success = db.insertVideoService(service)
						if (success) {
							val icon = Base64.decode(ad.getString("image"), 0)
							val outputStream: OutputStream =
								BufferedOutputStream(FileOutputStream(service.getIconFile()))
							outputStream.write(icon)
							outputStream.close()
						}
					}
				}
			}
		} catch (e: IOException) {
			Log.e(logTag, "Failed to get deletions", e)
		} catch (e: JSONException) {
			Log.e(logTag, "Failed to parse deletions json response", e)
		} catch (t: Throwable) {
			Log.e(logTag, "Unknown error while retrieving deletions", t)
		} finally {
			urlConnection?.disconnect()
		}
	}

	/**
	 * Uploads offline video data and server likes, and on HTTP 200 clears the pending flag and
	 * local view counts, then tells the UI that videos changed.
	 */
	fun syncLikeAndPlay() {
		// setup objects and flags
		val applicationContext: Context = context
		val logTag: String = logTag
		var connection: HttpsURLConnection? = null
		try {
			connection =
				URL("https://api.service.example/api/likeandplay/sync").openConnection() as HttpsURLConnection
			ApiClient.applyRequestHeaders(
				connection, appContext
			)
			connection.setRequestMethod("POST")
			connection.setDoInput(true)
			connection.setDoOutput(true)

			val db: VideoDatabase = VideoDatabase(applicationContext)
			// Either list may be null. JSONObject.put with a null value removes the key, so the
			// body then lacks that field.
			val videos: JSONArray? = db.getOfflineVideosJson()
			val posts: JSONArray? = db.getServerLikesJson()

			val body = JSONObject()
			body.put("videos", videos)
			body.put("posts", posts)
			val bodyJson: String = body.toString()
			val outputStream: OutputStream = connection.getOutputStream()
			val writer =
				BufferedWriter(OutputStreamWriter(outputStream, "UTF-8"))
			// The JSON is sent as a form-style "data=" prefix followed by raw JSON, with no URL
			// encoding and no Content-Type header set.
			writer.write("data=$bodyJson")
			writer.flush()
			writer.close()
			outputStream.close()
			val responseCode: Int = connection.getResponseCode()
			// Only 200 clears state; any other code leaves likeSyncPending set, so the next
			// syncAll tries again.
			if (responseCode == 200) {
				// Written from the worker thread and read in syncAll on the caller's thread; the
				// field has no volatile marker or lock.
				likeSyncPending = false
				VideoDatabase(applicationContext).clearViews()
				LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent("videos_updated"))
			} else {
				Log.e(
					logTag,
					"Failed to retrieve like and play counters. Received " + responseCode + " from server: " + connection.getResponseMessage()
				)
			}
		} catch (e: IOException) {
			Log.e(logTag, "Failed to retrieve like and play counters", e)
		} catch (e: JSONException) {
			Log.e(logTag, "Failed to convert videos to JSON list", e)
		} catch (e: SQLException) {
			Log.e(logTag, "Failed to retrieve like and play data", e)
		} catch (t: Throwable) {
			Log.e(logTag, "Unknown error while retrieving like and play counters", t)
		} finally {
			connection?.disconnect()
		}
	}

	/**
	 * Used in ad mode. For each advertiser tag it fetches that channel's videos with the channel's
	 * note as user id, marks them type 4, and syncs them all at once only if every request
	 * succeeded.
	 */
	public fun syncChannelVideos() {
		val applicationContext: Context = appContext
		val db: VidemicDatabase = VidemicDatabase(applicationContext)

		// Stays true only while every attempted request yields a parsed list; with no advertiser
		// tags it stays true and an empty list is synced.
		var allSuccess = true
		val aggregatedVideos = ArrayList<Video>()

		// Tags without a stored channel, or whose channel has a null note, are skipped and do not
		// count as failures.
		for (channelTag: String in AppPrefs.getAdvertiserTags()) {
			val channel: Venue? = db.getChannelByTag(channelTag)
			if (channel == null) {
				continue
			}

			val userTag: String? = channel.note
			if (userTag == null) {
				continue
			}

			MainActivity.sendLocalBroadcast(
				context,
				"blink_icon"
			)
			// The literal "channel_tag" in the path is replaced by the tag, so tag "news" gives
			// the path /api/channel/news/video.
			val endpoint: String =
				"https://api.service.example" + "/api/channel/channel_tag/video".replace(
					"channel_tag",
					channelTag
				)

			// perform request
			var connection: HttpURLConnection? = null
			var channelVideos: ArrayList<Video>? = null
			try {
				connection = URL(endpoint).openConnection() as HttpsURLConnection
				ApiClient.applyRequestHeaders(connection, applicationContext)
				connection.setRequestProperty("user_id", userTag)
				connection.setRequestMethod("GET")
				connection.setDoInput(true)
				connection.setDoOutput(false)
				connection.setRequestProperty("Content-Type", "application/json")
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					ApiClient.readResponseBody(connection)
					connection.getResponseMessage()
				} else {
					val responseDb: VidemicDatabase = VidemicDatabase(applicationContext)
					val responseText: String = ApiClient.readResponseBody(connection)
					channelVideos = ApiClient.parseVideos(responseText, 0, responseDb)
					for (video: Video in channelVideos) {
						// Every video from this endpoint is given type 4 before it is merged.
						video.type = 4
					}
				}
			} catch (e: IOException) {
				// fail for now
			} catch (e: JSONException) {
				// fail for now
			} finally {
				connection?.disconnect()
			}

			// channelVideos stays null on a non-200 reply or on any caught exception, which marks
			// the whole run as failed.
			if (channelVideos == null) {
				allSuccess = false
			} else {
				aggregatedVideos.addAll(channelVideos)
			}
		}

		// One failed channel blocks the sync for all channels, so a partial list never reaches
		// db.syncVideos.
		if (allSuccess) {
			db.syncVideos(aggregatedVideos)
			MainActivity.sendLocalBroadcast(
				applicationContext,
				"videos_updated"
			)
		}
	}

	/**
	 * Queues an ApplianceCacheTask built with 2 and this controller; it runs after everything
	 * already queued on the worker thread.
	 */
	fun postDeferredSync() {
		handler.post(ApplianceCacheTask(2, this))
	}

	/**
	 * Sends the tags of the channels returned by getChannels(true) to the server.
	 *
	 * @see syncAll
	 */
	fun syncGlobalScheduleState() {
		// The request runs later on the worker thread, so the tag list reflects the database at
		// that time, not when this method was called.
		handler.post(object : Runnable {
			public override fun run() {
				var urlConnection: HttpsURLConnection? = null
				try {
					// build request url
					val requestUri: String = "https://api.service.example/api/channels/sync"
					val requestUrl = URL(requestUri)
					urlConnection = requestUrl.openConnection() as HttpsURLConnection
					val user_id: String? = AppPrefs.getTagName()
					ApiClient.applyRequestHeaders(urlConnection, appContext)
					urlConnection.setRequestMethod("POST")
					urlConnection.setRequestProperty("user_id", user_id)
					urlConnection.setRequestProperty("Content-Type", "application/json")
					urlConnection.setDoInput(true)
					urlConnection.setDoOutput(true)

					// build request data
					val db: VidemicDatabase = VidemicDatabase(context)
					val data = JSONObject()
					val tags = ArrayList<String>()
					// getChannels(true) selects the channels whose tags are sent; the reply is not
					// read beyond its status code.
					for (channel in db.getChannels(true)) {
						tags.add(channel.tag)
					}
					data.put("tags", JSONArray(tags.toArray()))
					val requestString: String = data.toString()

					// write request
					val writer: OutputStream = urlConnection.getOutputStream()
					val bufferedWriter: BufferedWriter = BufferedWriter(
						OutputStreamWriter(writer, "UTF-8")
					)
					bufferedWriter.write(requestString)
					bufferedWriter.flush()
					bufferedWriter.close()
					writer.close()
					// Reading the response code completes the request; its value is ignored, so a
					// failed status is not logged.
					urlConnection.getResponseCode()
				} catch (e: IOException) {
					Log.e(logTag, "Failed to set global schedule state", e)
				} catch (e: JSONException) {
					Log.e(logTag, "Failed to build global schedule json object", e)
				} catch (t: Throwable) {
					Log.e(logTag, "Unknown error while retrieving global schedule state", t)
				} finally {
					urlConnection?.disconnect()
				}
			}
		})
	}

	/**
	 * Shared state for every instance: the pending like-sync flag, the sync interval, media types,
	 * the worker thread and the URI builder.
	 */
	companion object {
		/**
		 * Set elsewhere when like or play data is waiting; cleared only after a 200 from
		 * syncLikeAndPlay.
		 */
		@JvmField
		var likeSyncPending: Boolean = false

		/**
		 * Two hours, which is 7,200,000 ms, the minimum gap between full syncs unless hurry is
		 * true.
		 */
		@JvmField
		val SYNC_INTERVAL_MS: Long = TimeUnit.HOURS.toMillis(2L)

		@JvmField
		val VIDEO_MEDIA_TYPE: MediaType = "video/mp4".toMediaType()

		@JvmField
		val IMAGE_MEDIA_TYPE: MediaType = "image/png".toMediaType()

		/**
		 * Started once when the companion is initialised and never quit, so one looper outlives
		 * all instances.
		 */
		@JvmField
		val workerThread: HandlerThread = HandlerThread("TrackingController thread").apply {
			start()
		}

		/**
		 * Builds the API video URI by appending the fingerprint hash to the /video/ path without
		 * encoding it again, so the hash must already be URI-safe.
		 */
		@JvmStatic
		fun getVideoUri(video: Video): Uri {
			return Uri.Builder()
				.scheme("https")
				.encodedAuthority("api.service.example")
				.encodedPath("/video/")
				.appendEncodedPath(video.fingerprint.hash)
				.build()
		}
	}

	// internal types
	object ApiClient {
		/**
		 * Adds Basic authentication and the App-Id header, but only to HTTPS connections; plain
		 * HTTP connections are left unchanged.
		 */
		@JvmStatic
		fun applyRequestHeaders(
			connection: java.net.HttpURLConnection,
			context: Context
		) {
			// Basic auth is the Base64 of the credential string. NO_WRAP keeps a line break out of
			// the header value.
			if (connection is javax.net.ssl.HttpsURLConnection) {
				val credentials: String = "USERNAME:PASSWORD"
				val bytes = credentials.toByteArray(Charsets.UTF_8)
				connection.setRequestProperty(
					"Authorization",
					"Basic " + Base64.encodeToString(bytes, Base64.NO_WRAP)
				)
				// Falls back to the default literal when no app id has been stored.
				val appId: String? =
					AppPrefs.getPrefs(VidemicApplication.instance)
						.getString("videmic_pref_app_id", "YOUR_APP_ID")
				connection.setRequestProperty("App-Id", appId)
			}
		}

		/**
		 * Joins the body lines with no separator, so line breaks are lost, which is harmless for
		 * JSON. getInputStream throws IOException for error status codes, so callers must catch
		 * it.
		 */
		@JvmStatic
		@Throws(IOException::class)
		fun readResponseBody(connection: java.net.HttpURLConnection): String {
			val response = StringBuilder()
			val reader =
				BufferedReader(java.io.InputStreamReader(connection.getInputStream()))
			var line: String? = reader.readLine()
			while (line != null) {
				response.append(line)
				line = reader.readLine()
			}
			reader.close()
			return response.toString()
		}

		@JvmStatic
		@Throws(JSONException::class)
		fun parseVideos(
			payloadText: String, category: Int,
			db: VidemicDatabase
		): ArrayList<Video> {
			val payload = JSONArray(payloadText)
			val videos: ArrayList<Video> = ArrayList<Video>(payload.length())
			val dbHelper: SQLiteOpenHelper = db.helper
			// All blacklist lookups run inside one transaction that this method opens and commits.
			// It ends on every path, so an unreadable video does not hold the database.
			dbHelper.getWritableDatabase().beginTransactionNonExclusive()
			try {
			var processed = 0
			val length = payload.length()
			for (i in 0 until length) {
				val videoJson: JSONObject = payload.getJSONObject(i)
				val video: Video =
					Video(videoJson, category, java.util.Date())
				// Blacklisted videos are skipped before they are added, and they do not count
				// toward the yield counter.
				val blacklisted = db.isBlacklisted(video.fingerprint)
				if (blacklisted) {
					continue
				}

				videos.add(video)
				// After every 51 kept videos the transaction yields if another thread is waiting
				// for the database, then the counter starts again from 0.
				processed++
				if (processed > 50) {
					dbHelper.getWritableDatabase().yieldIfContendedSafely()
					processed = 0
				}
			}
			dbHelper.getWritableDatabase().setTransactionSuccessful()
			} finally {
			dbHelper.getWritableDatabase().endTransaction()
			}
			return videos
		}

		/**
		 * The OkHttp version of the Basic auth header, built from the same credential string. It
		 * adds no App-Id.
		 */
		@JvmStatic
		fun addAuthHeader(requestBuilder: Request.Builder) {
			val credentials: String = "USERNAME:PASSWORD"
			val bytes = credentials.toByteArray(Charsets.UTF_8)
			requestBuilder.header(
				"Authorization",
				"Basic " + Base64.encodeToString(bytes, Base64.NO_WRAP)
			)
		}
	}
}
