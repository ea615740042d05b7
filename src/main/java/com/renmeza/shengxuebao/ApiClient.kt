/*
 * Wraps the app's JSON-over-HTTP backend in blocking Kotlin calls that return typed models for
 * home content, categories, videos, comments, likes and favorites, orders and payment, invoices,
 * partner settlement, identity bindings and phone or third-party login. Each public method picks a
 * path, a query map or a JSON body and hands it to one of the private transport helpers, which
 * build the URL with buildUrl, set headers and an optional bearer token, and end in readResponse,
 * where the status code and raw text go to ApiHttpResponse.dataOrThrow. The JSONObject it returns
 * is mapped by private extension parsers that read fields with opt* calls, so absent keys become
 * zero, false, empty strings or empty lists rather than errors. The only state is the base URL and
 * the device info object, both fixed at construction, so one instance can serve many calls. Each
 * call opens its own connection and blocks until the response is read, so on Android it has to run
 * off the main thread.
 */
package com.renmeza.shengxuebao

import android.content.ContentResolver
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * The base URL is stored raw and normalized on each read. deviceInfo defaults to a LoginDeviceInfo
 * built from an empty string and is used only by the /api/v1/auth methods that log in or bind an
 * account, which pass their body through its applyTo.
 */
class ApiClient(
    baseUrl: String,
    private val deviceInfo: LoginDeviceInfo = LoginDeviceInfo(""),
) {
    /**
     * Kept untrimmed; every read of baseUrl trims trailing slashes again, so a value with one or
     * more trailing slashes still joins cleanly with the leading "/" that buildUrl guarantees.
     * Example: a base ending in "api//" reads back ending in "api".
     */
    private val rawBaseUrl: String = baseUrl

    /**
     * Public, so absoluteUrl and outside callers share the same normalized prefix. The trim is
     * recomputed on each access because only rawBaseUrl is stored.
     */
    val baseUrl: String
        get() = rawBaseUrl.trimEnd('/')

    /**
     * Loads the home screen with one GET. Each of the three arrays is parsed on its own, so a
     * missing "banners", "announcements" or "featured_videos" key yields an empty list for that
     * section alone, and parseEach drops array entries that are not objects.
     */
    fun fetchHomeOverview(): HomeOverview {
        val data = getData("/api/v1/home/overview")
        return HomeOverview(
            banners = data.optJSONArray("banners").parseEach { it.toBanner() },
            announcements = data.optJSONArray("announcements").parseEach { it.toAnnouncement() },
            featuredVideos = data.optJSONArray("featured_videos").parseEach { it.toVideoSummary() },
        )
    }

    fun fetchAppShareConfig(): AppShareConfig {
        val data = getData("/api/v1/app/share/config")
        return data.toAppShareConfig()
    }

    /**
     * With refresh true the query carries refresh=1. Otherwise no query string is added at all,
     * because buildUrl skips the "?" for an empty map. The returned nodes form trees, since
     * toCategoryNode parses "children" recursively.
     */
    fun fetchCategories(refresh: Boolean = false): List<CategoryNode> {
        val params = if (refresh) mapOf("refresh" to "1") else emptyMap()
        val data = getData("/api/v1/categories", params)
        return data.optJSONArray("categories").parseEach { it.toCategoryNode() }
    }

    /**
     * Always requests page 1. pageSize is clamped to at least 1, so 0 or -5 are sent as
     * page_size=1. A null, empty or whitespace-only categoryId leaves category_id out of the
     * query; any other value is URL-encoded by buildUrl.
     */
    fun fetchVideos(categoryId: String? = null, pageSize: Int = 40): List<VideoSummary> {
        val params = mutableMapOf(
            "page" to "1",
            "page_size" to pageSize.coerceAtLeast(1).toString(),
        )
        if (!categoryId.isNullOrBlank()) {
            params["category_id"] = categoryId
        }
        val data = getData("/api/v1/videos", params)
        return data.optJSONArray("videos").parseEach { it.toVideoSummary() }
    }

    /**
     * The id passes through encode, so characters such as "/" or "?" become percent escapes and
     * stay inside one path segment.
     */
    fun fetchVideo(videoId: String): VideoSummary {
        val data = getData("/api/v1/videos/${videoId.encode()}")
        return data.toVideoSummary()
    }

    /**
     * The keyword is trimmed before sending and then form-encoded by buildUrl, so "  a b " goes
     * out as keyword=a+b. Page and page size are fixed at 1 and 40.
     */
    fun searchVideos(keyword: String): List<VideoSummary> {
        val data = getData(
            "/api/v1/videos/search",
            mapOf(
                "keyword" to keyword.trim(),
                "page" to "1",
                "page_size" to "40",
            ),
        )
        return data.optJSONArray("videos").parseEach { it.toVideoSummary() }
    }

    /**
     * Returns the optional intro video, which is null when "intro_video" is missing or not an
     * object, together with the course video list.
     */
    fun fetchCategoryDetail(categoryId: String): CategoryDetail {
        val data = getData("/api/v1/categories/$categoryId/videos")
        return CategoryDetail(
            introVideo = data.optJSONObject("intro_video")?.toVideoSummary(),
            courseVideos = data.optJSONArray("course_videos").parseEach { it.toVideoSummary() },
        )
    }

    /**
     * The optional token allows playback info to be requested without a login, because applyAuth
     * adds no header when the token is null or blank. prefetch=true adds prefetch=1 to the query,
     * and parseVideoPlay maps the response.
     */
    fun fetchVideoPlay(
        videoId: String,
        authToken: String? = null,
        prefetch: Boolean = false,
    ): VideoPlayInfo {
        // A LinkedHashMap keeps insertion order, so query parameters appear in the order they are
        // added. If it stays empty, no query string is built.
        val params = LinkedHashMap<String, String>()
        if (prefetch) {
            params["prefetch"] = "1"
        }
        val data = getData("/api/v1/videos/$videoId/play", params, authToken)
        return parseVideoPlay(data)
    }

    /**
     * Sends one playback event and discards the returned object, so only exceptions from the
     * transport path reach the caller.
     */
    fun reportVideoPlayEvent(
        videoId: String,
        authToken: String?,
        sessionId: String,
        eventType: String,
        progressSec: Int,
        durationSec: Int,
        watchSecDelta: Int,
    ) {
        val body = JSONObject().apply {
            put("session_id", sessionId)
            put("event_type", eventType)
            // Negative values are clamped to 0, so progressSec = -3 is reported as 0. None of the
            // three counters is ever sent below zero.
            put("progress_sec", progressSec.coerceAtLeast(0))
            put("duration_sec", durationSec.coerceAtLeast(0))
            put("watch_sec_delta", watchSecDelta.coerceAtLeast(0))
            // The rate, page path and scene are constants here; callers cannot change them.
            put("playback_rate", 1.0)
            put("page_path", "android/video-player")
            put("scene", "app")
        }
        postData("/api/v1/videos/$videoId/play-events", body, token = authToken)
    }

    /**
     * Posts an empty JSON object ("{}") as the body. accessExpiresAt becomes null when the field
     * is missing or blank, while the other fields fall back to false, "" and 0.
     */
    fun freeUnlockVideo(videoId: String, authToken: String): FreeUnlockVideoResult {
        val data = postData(
            "/api/v1/videos/$videoId/free-unlock",
            JSONObject(),
            token = authToken,
        )
        return FreeUnlockVideoResult(
            unlocked = data.optBoolean("unlocked"),
            unlockSource = data.optString("unlock_source"),
            unlockLabel = data.optString("unlock_label"),
            accessExpiresAt = data.optString("access_expires_at").ifBlank { null },
            remainingCount = data.optInt("remaining_count"),
        )
    }

    /**
     * A blank videoId is left out, so the request then posts "{}". The three result fields default
     * to empty strings when absent.
     */
    fun createInviteLink(videoId: String, authToken: String): InviteLinkResult {
        val body = JSONObject().apply {
            if (videoId.isNotBlank()) {
                put("video_id", videoId)
            }
        }
        val data = postData("/api/v1/growth/invite-links", body, token = authToken)
        return InviteLinkResult(
            token = data.optString("token"),
            inviteUrl = data.optString("invite_url"),
            expiresAt = data.optString("expires_at"),
        )
    }

    /**
     * Fetches only page 1. Unlike fetchVideos, pageSize is sent unclamped. The token is optional.
     */
    fun fetchVideoComments(videoId: String, authToken: String? = null, pageSize: Int = 50): VideoCommentListPage {
        val data = getData(
            "/api/v1/videos/$videoId/comments",
            params = mapOf("page" to "1", "page_size" to pageSize.toString()),
            token = authToken,
        )
        return data.toVideoCommentListPage()
    }

    /**
     * parent_id is added only for a non-blank parentId, so a top-level comment and a reply share
     * one endpoint and differ only in that key. The response is parsed as a single comment,
     * including any nested replies.
     */
    fun createVideoComment(videoId: String, content: String, authToken: String, parentId: String? = null): VideoComment {
        val body = JSONObject().apply {
            put("content", content)
            if (!parentId.isNullOrBlank()) {
                put("parent_id", parentId)
            }
        }
        return postData("/api/v1/videos/$videoId/comments", body, token = authToken).toVideoComment()
    }

    /**
     * Liking and unliking a comment use the same path. The HTTP method alone selects the action:
     * POST here and DELETE in unlikeVideoComment. Both map the response with
     * toToggleCommentLikeResult.
     */
    fun likeVideoComment(videoId: String, commentId: String, authToken: String): ToggleCommentLikeResult {
        return postData(
            "/api/v1/videos/$videoId/comments/$commentId/like",
            JSONObject(),
            token = authToken,
        ).toToggleCommentLikeResult()
    }

    fun unlikeVideoComment(videoId: String, commentId: String, authToken: String): ToggleCommentLikeResult {
        return deleteData(
            "/api/v1/videos/$videoId/comments/$commentId/like",
            token = authToken,
        ).toToggleCommentLikeResult()
    }

    /**
     * Favorites and likes each use one path for both directions. POST with "{}" adds, and DELETE
     * in the matching remove method removes.
     */
    fun addFavorite(videoId: String, authToken: String): ToggleFavoriteResult {
        val data = postData("/api/v1/user/favorites/$videoId", JSONObject(), token = authToken)
        return data.toToggleFavoriteResult()
    }

    fun removeFavorite(videoId: String, authToken: String): ToggleFavoriteResult {
        val data = deleteData("/api/v1/user/favorites/$videoId", token = authToken)
        return data.toToggleFavoriteResult()
    }

    fun addLike(videoId: String, authToken: String): ToggleLikeResult {
        val data = postData("/api/v1/user/likes/$videoId", JSONObject(), token = authToken)
        return data.toToggleLikeResult()
    }

    fun removeLike(videoId: String, authToken: String): ToggleLikeResult {
        val data = deleteData("/api/v1/user/likes/$videoId", token = authToken)
        return data.toToggleLikeResult()
    }

    /**
     * These wrappers keep only the video list from the first page of 20 and drop the total. Each
     * makes the same request as the matching *Page method with its default size.
     */
    fun fetchFavorites(authToken: String): List<VideoSummary> {
        return fetchFavoritesPage(authToken).videos
    }

    fun fetchPurchases(authToken: String): List<VideoSummary> {
        return fetchPurchasesPage(authToken).videos
    }

    fun fetchWatchHistory(authToken: String): List<VideoSummary> {
        return fetchWatchHistoryPage(authToken).videos
    }

    /**
     * Requests page 1 only. The total comes from the response or, when missing, from the number of
     * parsed videos (see toVideoListPage).
     */
    fun fetchFavoritesPage(authToken: String, pageSize: Int = 20): VideoListPage {
        val data = getData("/api/v1/user/favorites", mapOf("page" to "1", "page_size" to pageSize.toString()), authToken)
        return data.toVideoListPage()
    }

    fun fetchPurchasesPage(authToken: String, pageSize: Int = 20): VideoListPage {
        val data = getData("/api/v1/user/purchases", mapOf("page" to "1", "page_size" to pageSize.toString()), authToken)
        return data.toVideoListPage()
    }

    fun fetchWatchHistoryPage(authToken: String, pageSize: Int = 20): VideoListPage {
        val data = getData("/api/v1/user/watch-history", mapOf("page" to "1", "page_size" to pageSize.toString()), authToken)
        return data.toVideoListPage()
    }

    /**
     * Counts missing from the summary default to 0. Nothing is derived on the client.
     */
    fun fetchMineStats(authToken: String): MineStats {
        val data = getData("/api/v1/user/learning-summary", token = authToken)
        return MineStats(
            purchasedVideos = data.optInt("purchased"),
            favoriteVideos = data.optInt("favorites"),
            historyVideos = data.optInt("history"),
            totalWatchSec = data.optInt("total_watch_sec"),
        )
    }

    /**
     * Falls back to videos.size for the total. A response without "total" but with 3 valid video
     * objects therefore reports a total of 3. Array entries that are not objects are not counted.
     */
    private fun JSONObject.toVideoListPage(): VideoListPage {
        val videos = optJSONArray("videos").parseEach { it.toVideoSummary() }
        return VideoListPage(
            total = optInt("total", videos.size),
            videos = videos,
        )
    }

    /**
     * video_id is always sent as a query parameter, even when empty. The token is optional.
     */
    fun fetchProducts(videoId: String, authToken: String? = null): List<CourseProduct> {
        val data = getData("/api/v1/trade/products", mapOf("video_id" to videoId), authToken)
        return data.optJSONArray("products").parseEach { it.toCourseProduct() }
    }

    /**
     * previewOrder and createOrder post the same {"product_id": ...} body shape. They differ only
     * in path and in the parser applied to the response.
     */
    fun previewOrder(productId: String, authToken: String): CourseOrderPreview {
        val data = postData("/api/v1/trade/orders/preview", JSONObject().apply {
            put("product_id", productId)
        }, token = authToken)
        return data.toCourseOrderPreview()
    }

    fun createOrder(productId: String, authToken: String): CourseOrder {
        val data = postData("/api/v1/trade/orders", JSONObject().apply {
            put("product_id", productId)
        }, token = authToken)
        return data.toCourseOrder()
    }

    /**
     * When "order" or "payment" is missing, an empty JSONObject is parsed instead, so neither part
     * of the result is ever null and both then hold default values. payMethod is sent unchanged as
     * pay_method.
     */
    fun payOrder(orderId: String, payMethod: String, authToken: String): PayOrderResult {
        val data = postData("/api/v1/trade/orders/$orderId/pay", JSONObject().apply {
            put("pay_method", payMethod)
        }, token = authToken)
        return PayOrderResult(
            order = (data.optJSONObject("order") ?: JSONObject()).toCourseOrder(),
            payment = (data.optJSONObject("payment") ?: JSONObject()).toPaymentInfo(),
        )
    }

    /**
     * Cancel posts "{}" and maps the returned order. fetchOrder reads a single order from the user
     * path rather than the trade path.
     */
    fun cancelOrder(orderId: String, authToken: String): CourseOrder {
        val data = postData("/api/v1/trade/orders/$orderId/cancel", JSONObject(), token = authToken)
        return data.toCourseOrder()
    }

    fun fetchOrder(orderId: String, authToken: String): CourseOrder {
        val data = getData("/api/v1/user/orders/$orderId", token = authToken)
        return data.toCourseOrder()
    }

    /**
     * Uses the same total fallback as toVideoListPage: if "total" is absent, the count of parsed
     * orders is used.
     */
    fun fetchOrders(authToken: String, pageSize: Int = 20): OrderListPage {
        val data = getData("/api/v1/user/orders", mapOf("page" to "1", "page_size" to pageSize.toString()), authToken)
        val orders = data.optJSONArray("orders").parseEach { it.toCourseOrder() }
        return OrderListPage(
            total = data.optInt("total", orders.size),
            orders = orders,
        )
    }

    /**
     * Uses PUT. nickname is always sent, even when empty. avatar_url is included only when
     * non-blank, so passing null or "" leaves it out of the body.
     */
    fun updateProfile(authToken: String, nickname: String, avatarUrl: String? = null): UserProfile {
        val data = putData(
            "/api/v1/user/profile",
            JSONObject().apply {
                put("nickname", nickname)
                if (!avatarUrl.isNullOrBlank()) {
                    put("avatar_url", avatarUrl)
                }
            },
            token = authToken,
        )
        return data.toUserProfile()
    }

    /**
     * Reads the whole image into memory and wraps it by hand in a single-part multipart/form-data
     * body. Returns the uploaded image's absolute URL, or "" when the response has no usable
     * "url".
     */
    fun uploadAvatar(authToken: String, uri: Uri, contentResolver: ContentResolver): String {
        // getType may return null or blank; both fall back to image/jpeg, which in turn selects
        // the "jpg" extension.
        val mimeType = contentResolver.getType(uri).orEmpty().takeIf { it.isNotBlank() } ?: "image/jpeg"
        // If openInputStream returns null, an ApiException is thrown before any network work. The
        // input stream and the buffer are closed by use even if copyTo throws.
        val bytes = contentResolver.openInputStream(uri)?.use { input ->
            ByteArrayOutputStream().use { output ->
                input.copyTo(output)
                output.toByteArray()
            }
        } ?: throw ApiException("请选择头像图片")
        // A zero-length file is rejected with an ApiException instead of uploading an empty part.
        if (bytes.isEmpty()) {
            throw ApiException("头像图片不能为空")
        }
        // The boundary combines a fixed prefix with the current time in milliseconds. The same
        // string must appear in the body delimiters and in the Content-Type header that
        // multipartPostData sets.
        val boundary = "sxb-avatar-${System.currentTimeMillis()}"
        val extension = avatarExtension(mimeType)
        val fileName = "avatar.$extension"
        // The body follows the multipart layout: opening delimiter, part headers, a blank line,
        // the raw bytes, CRLF, then the closing delimiter with a trailing "--". The part is named
        // "file", and the filename takes its extension from avatarExtension, e.g. avatar.png for
        // image/png.
        val body = ByteArrayOutputStream().apply {
            write("--$boundary\r\n".toByteArray(Charsets.UTF_8))
            write("Content-Disposition: form-data; name=\"file\"; filename=\"$fileName\"\r\n".toByteArray(Charsets.UTF_8))
            write("Content-Type: $mimeType\r\n\r\n".toByteArray(Charsets.UTF_8))
            write(bytes)
            write("\r\n".toByteArray(Charsets.UTF_8))
            write("--$boundary--\r\n".toByteArray(Charsets.UTF_8))
        }.toByteArray()
        val data = multipartPostData(
            path = "/api/v1/user/avatar",
            body = body,
            boundary = boundary,
            token = authToken,
        )
        // A relative "url" is joined to baseUrl, so "/uploads/a.png" becomes baseUrl +
        // "/uploads/a.png".
        return absoluteUrl(data.optString("url"))
    }

    fun fetchIdentityBindings(authToken: String): List<IdentityBinding> {
        val data = getData("/api/v1/user/identity-bindings", token = authToken)
        return data.parseIdentityBindings()
    }

    /**
     * Trims the provider and throws ApiException for blank input before any request is made. The
     * trimmed value is URL-encoded as one path segment, and the binding list from the response is
     * returned.
     */
    fun unbindIdentity(authToken: String, provider: String): List<IdentityBinding> {
        val safeProvider = provider.trim()
        if (safeProvider.isBlank()) {
            throw ApiException("登录方式无效")
        }
        val data = deleteData("/api/v1/user/identity-bindings/${safeProvider.encode()}", token = authToken)
        return data.parseIdentityBindings()
    }

    fun fetchDeviceSessions(authToken: String): DeviceSessionsPage {
        val data = getData("/api/v1/user/device-sessions", token = authToken)
        return data.parseDeviceSessions()
    }

    /**
     * Uses the same guard as unbindIdentity: the id is trimmed, a blank id throws ApiException
     * without a request, and the response is parsed into a new DeviceSessionsPage.
     */
    fun revokeDeviceSession(authToken: String, sessionId: String): DeviceSessionsPage {
        val safeSessionId = sessionId.trim()
        if (safeSessionId.isBlank()) {
            throw ApiException("设备会话无效")
        }
        val data = deleteData("/api/v1/user/device-sessions/${safeSessionId.encode()}", token = authToken)
        return data.parseDeviceSessions()
    }

    /**
     * Uses the literal "current" segment instead of an id and ignores the response body.
     */
    fun revokeCurrentDeviceSession(authToken: String) {
        deleteData("/api/v1/user/device-sessions/current", token = authToken)
    }

    /**
     * Missing numbers default to 0 or 0.0. When its own key is absent, eligibleForDiscount falls
     * back to the value of eligible_for_first_paid_order, so a response carrying only
     * eligible_for_first_paid_order=true yields true for both.
     */
    fun fetchInviteStatus(authToken: String): InviteStatus {
        val data = getData("/api/v1/invite-codes/my", token = authToken)
        return InviteStatus(
            hasInvite = data.optBoolean("has_invite"),
            discountRate = data.optDouble("discount_rate", 0.0),
            status = data.optString("status"),
            ownerName = data.optString("owner_name"),
            eligibleForFirstPaidOrder = data.optBoolean("eligible_for_first_paid_order"),
            eligibleForDiscount = data.optBoolean(
                "eligible_for_discount",
                data.optBoolean("eligible_for_first_paid_order"),
            ),
            discountExpiresAt = data.optString("discount_expires_at"),
            useCount = data.optInt("use_count", 0),
        )
    }

    /**
     * The code is sent as given, without trimming. bound and discountRate default to false and
     * 0.0.
     */
    fun bindInviteCode(authToken: String, code: String): InviteBindResult {
        val data = postData(
            "/api/v1/invite-codes/bind",
            JSONObject().apply {
                put("code", code)
            },
            token = authToken,
        )
        return InviteBindResult(
            bound = data.optBoolean("bound"),
            discountRate = data.optDouble("discount_rate", 0.0),
        )
    }

    /**
     * submitFeedback and submitAccountDeletionRequest both map their responses to a FeedbackResult
     * with only id and status. They differ in path and in whether the text field is named content
     * or reason.
     */
    fun submitFeedback(authToken: String, content: String, contact: String): FeedbackResult {
        val data = postData(
            "/api/v1/user/feedback",
            JSONObject().apply {
                put("content", content)
                put("contact", contact)
            },
            token = authToken,
        )
        return FeedbackResult(
            id = data.optString("id"),
            status = data.optString("status"),
        )
    }

    fun submitAccountDeletionRequest(authToken: String, reason: String, contact: String): FeedbackResult {
        val data = postData(
            "/api/v1/user/account-deletion-requests",
            JSONObject().apply {
                put("reason", reason)
                put("contact", contact)
            },
            token = authToken,
        )
        return FeedbackResult(
            id = data.optString("id"),
            status = data.optString("status"),
        )
    }

    /**
     * Requests page 1 only. The total falls back to the number of parsed invoices.
     */
    fun fetchInvoices(authToken: String, pageSize: Int = 20): InvoiceListPage {
        val data = getData("/api/v1/user/invoices", mapOf("page" to "1", "page_size" to pageSize.toString()), authToken)
        val invoices = data.optJSONArray("invoices").parseEach { it.toInvoiceRecord() }
        return InvoiceListPage(
            total = data.optInt("total", invoices.size),
            invoices = invoices,
        )
    }

    /**
     * Every field is sent as given, including empty strings; nothing is trimmed or checked here.
     */
    fun createInvoice(
        authToken: String,
        orderIds: List<String>,
        titleType: String,
        titleName: String,
        taxNo: String,
        companyAddress: String,
        companyPhone: String,
        bankName: String,
        bankAccount: String,
        email: String,
        phone: String,
        remark: String,
    ): InvoiceRecord {
        val data = postData(
            "/api/v1/user/invoices",
            JSONObject().apply {
                // Order ids go into a JSON array in list order. An empty list sends "order_ids":
                // [].
                val ids = JSONArray()
                orderIds.forEach { ids.put(it) }
                put("order_ids", ids)
                put("title_type", titleType)
                put("title_name", titleName)
                put("tax_no", taxNo)
                put("company_address", companyAddress)
                put("company_phone", companyPhone)
                put("bank_name", bankName)
                put("bank_account", bankAccount)
                put("email", email)
                put("phone", phone)
                put("remark", remark)
            },
            token = authToken,
        )
        return data.toInvoiceRecord()
    }

    /**
     * Builds the partner dashboard from up to five sequential GETs. Only the access call can throw
     * to the caller; each of the others is wrapped so that any failure becomes null for that
     * section alone.
     */
    fun fetchPartnerDashboard(authToken: String): PartnerDashboard {
        // Not wrapped, so if access cannot be loaded the whole method fails.
        val access = getData("/api/v1/partner/access", token = authToken).toPartnerAccess()
        // Without a partner record no further calls run, and every section except access is null.
        if (!access.hasPartner) {
            return PartnerDashboard(access, null, null, null, null)
        }

        // runCatching catches any Throwable from both the request and the parsing, so me is null
        // on any failure.
        val me = runCatching {
            getData("/api/v1/partner/me", token = authToken).toPartnerMe()
        }.getOrNull()

        // Role flags decide which of the remaining calls run. Example: hasCreatorRole true and
        // hasPromoterRole false makes three requests in total (access, me, creator overview) and
        // leaves promoter and promoterCode null.
        val creatorOverview = if (access.hasCreatorRole) {
            runCatching {
                getData("/api/v1/partner/creator/overview", token = authToken).toCreatorOverview()
            }.getOrNull()
        } else {
            null
        }

        val promoterOverview = if (access.hasPromoterRole) {
            runCatching {
                getData("/api/v1/partner/promoter/overview", token = authToken).toPromoterOverview()
            }.getOrNull()
        } else {
            null
        }

        // Requested even when the promoter overview just failed; each promoter call succeeds or
        // fails on its own.
        val promoterCode = if (access.hasPromoterRole) {
            runCatching {
                getData("/api/v1/partner/promoter/code", token = authToken).toPromoterCode()
            }.getOrNull()
        } else {
            null
        }

        return PartnerDashboard(
            access = access,
            me = me,
            creator = creatorOverview,
            promoter = promoterOverview,
            promoterCode = promoterCode,
        )
    }

    fun fetchPartnerSettlementProfile(authToken: String): PartnerSettlementProfile {
        return getData("/api/v1/partner/settlement-profile", token = authToken).toPartnerSettlementProfile()
    }

    /**
     * The default page size is 5. The total falls back to the number of parsed statements.
     */
    fun fetchPartnerStatements(authToken: String, pageSize: Int = 5): PartnerStatementListPage {
        val data = getData(
            "/api/v1/partner/statements",
            mapOf("page" to "1", "page_size" to pageSize.toString()),
            token = authToken,
        )
        val statements = data.optJSONArray("statements").parseEach { it.toPartnerStatement() }
        return PartnerStatementListPage(
            total = data.optInt("total", statements.size),
            statements = statements,
        )
    }

    /**
     * statementId is URL-encoded here and in the confirm and payout-sync calls, so it always stays
     * within a single path segment.
     */
    fun fetchPartnerStatement(authToken: String, statementId: String): PartnerStatement {
        return getData("/api/v1/partner/statements/${statementId.encode()}", token = authToken)
            .toPartnerStatement()
    }

    /**
     * Confirm and payout sync both post "{}" and return the statement from the response, parsed
     * with the same toPartnerStatement.
     */
    fun confirmPartnerStatement(authToken: String, statementId: String): PartnerStatement {
        return postData(
            "/api/v1/partner/statements/${statementId.encode()}/confirm",
            JSONObject(),
            token = authToken,
        ).toPartnerStatement()
    }

    fun syncPartnerStatementPayout(authToken: String, statementId: String): PartnerStatement {
        return postData(
            "/api/v1/partner/statements/${statementId.encode()}/payout/sync",
            JSONObject(),
            token = authToken,
        ).toPartnerStatement()
    }

    fun updatePartnerSettlementProfile(
        authToken: String,
        realName: String,
        mobile: String,
        preferredChannel: String,
        alipayAccount: String,
        alipayUserId: String,
        accountName: String,
    ): PartnerSettlementProfile {
        // The channel is normalized before sending, so only the exact trimmed "ALIPAY_ACCOUNT"
        // survives. Any other input, including a lower-case spelling or an empty string, is sent
        // as the default channel value.
        val safePreferredChannel = normalizePartnerPayoutChannel(preferredChannel)
        val data = putData(
            "/api/v1/partner/settlement-profile",
            JSONObject().apply {
                put("real_name", realName)
                put("mobile", mobile)
                put("preferred_channel", safePreferredChannel)
                put("alipay_account", alipayAccount)
                put("alipay_user_id", alipayUserId)
                put("account_name", accountName)
            },
            token = authToken,
        )
        return data.toPartnerSettlementProfile()
    }

    /**
     * Sent without an auth header, with the token URL-encoded into the path. confirmPartnerBind
     * instead carries the token in the body and requires authToken.
     */
    fun fetchPartnerBindPreview(token: String): PartnerBindPreview {
        return getData("/api/v1/partner/bind-preview/${token.encode()}")
            .toPartnerBindPreview()
    }

    fun confirmPartnerBind(authToken: String, token: String): PartnerBindConfirmResult {
        return postData(
            "/api/v1/partner/bind-confirm",
            JSONObject().apply {
                put("token", token)
            },
            token = authToken,
        ).toPartnerBindConfirmResult()
    }

    /**
     * Login requests carry no Authorization header. The body built here passes through
     * deviceInfo.applyTo before posting, and toLoginResult reads the token and user from the
     * response.
     */
    fun loginWithPhone(phone: String, verificationCode: String, inviteToken: String = ""): LoginResult {
        val data = postData(
            "/api/v1/auth/app-phone-login",
            deviceInfo.applyTo(
                JSONObject().apply {
                    put("phone", phone)
                    put("verification_code", verificationCode)
                    // The invite token is trimmed first and written only when non-empty, so a
                    // blank invite token leaves the key out.
                    putInviteToken(inviteToken)
                },
            ),
        )
        return data.toLoginResult()
    }

    /**
     * Follows the same flow as loginWithPhone, with a one-tap token in place of the phone and
     * code.
     */
    fun loginWithOneTapPhone(token: String, inviteToken: String = ""): LoginResult {
        val data = postData(
            "/api/v1/auth/app-phone-onetap-login",
            deviceInfo.applyTo(
                JSONObject().apply {
                    put("token", token)
                    putInviteToken(inviteToken)
                },
            ),
        )
        return data.toLoginResult()
    }

    /**
     * Asks the server to send a code to the phone. Nothing is returned, so only exceptions report
     * failure.
     */
    fun sendPhoneCode(phone: String) {
        postData("/api/v1/auth/app-phone-code", JSONObject().apply {
            put("phone", phone)
        })
    }

    /**
     * The bind methods differ from the logins in two ways: they pass authToken positionally as
     * postData's third argument so it becomes the bearer token, and they never add an invite
     * token.
     */
    fun bindAppPhone(authToken: String, phone: String, verificationCode: String): LoginResult {
        val data = postData(
            "/api/v1/auth/app-phone-bind",
            deviceInfo.applyTo(
                JSONObject().apply {
                    put("phone", phone)
                    put("verification_code", verificationCode)
                },
            ),
            authToken,
        )
        return data.toLoginResult()
    }

    fun bindAppPhoneWithOneTap(authToken: String, token: String): LoginResult {
        val data = postData(
            "/api/v1/auth/app-phone-onetap-bind",
            deviceInfo.applyTo(
                JSONObject().apply {
                    put("token", token)
                },
            ),
            authToken,
        )
        return data.toLoginResult()
    }

    /**
     * loginWithWechat and loginWithWechatAuthCode post to the same path. They differ only in
     * sending provider_uid or auth_code.
     */
    fun loginWithWechat(providerUID: String, inviteToken: String = ""): LoginResult {
        val data = postData(
            "/api/v1/auth/app-wechat-login",
            deviceInfo.applyTo(
                JSONObject().apply {
                    put("provider_uid", providerUID)
                    putInviteToken(inviteToken)
                },
            ),
        )
        return data.toLoginResult()
    }

    fun loginWithWechatAuthCode(authCode: String, inviteToken: String = ""): LoginResult {
        val data = postData(
            "/api/v1/auth/app-wechat-login",
            deviceInfo.applyTo(
                JSONObject().apply {
                    put("auth_code", authCode)
                    putInviteToken(inviteToken)
                },
            ),
        )
        return data.toLoginResult()
    }

    fun bindWechatAuthCode(authToken: String, authCode: String): LoginResult {
        val data = postData(
            "/api/v1/auth/app-wechat-bind",
            deviceInfo.applyTo(
                JSONObject().apply {
                    put("auth_code", authCode)
                },
            ),
            authToken,
        )
        return data.toLoginResult()
    }

    /**
     * Posts the target id with client_platform "android" and no device info or token. Missing
     * response fields become empty strings.
     */
    fun fetchAlipayAuthInfo(targetId: String): AlipayAuthInfo {
        val data = postData(
            "/api/v1/auth/app-alipay-auth-info",
            JSONObject().apply {
                put("target_id", targetId)
                put("client_platform", "android")
            },
        )
        return AlipayAuthInfo(
            authInfo = data.optString("auth_info"),
            targetId = data.optString("target_id"),
            appId = data.optString("app_id"),
        )
    }

    /**
     * Works like the other logins but also sets client_platform to "android". bindAlipayAuthCode
     * does the same with a bearer token and no invite token.
     */
    fun loginWithAlipayAuthCode(authCode: String, inviteToken: String = ""): LoginResult {
        val data = postData(
            "/api/v1/auth/app-alipay-login",
            deviceInfo.applyTo(
                JSONObject().apply {
                    put("auth_code", authCode)
                    put("client_platform", "android")
                    putInviteToken(inviteToken)
                },
            ),
        )
        return data.toLoginResult()
    }

    fun bindAlipayAuthCode(authToken: String, authCode: String): LoginResult {
        val data = postData(
            "/api/v1/auth/app-alipay-bind",
            deviceInfo.applyTo(
                JSONObject().apply {
                    put("auth_code", authCode)
                    put("client_platform", "android")
                },
            ),
            authToken,
        )
        return data.toLoginResult()
    }

    /**
     * Posts a diagnostic report about an auth attempt and discards the response. The app_* fields
     * are written only when report.appInfo is non-null.
     */
    fun reportAlipayAuthResult(targetId: String, report: AlipayAuthReport) {
        postData(
            "/api/v1/auth/app-alipay-auth-result",
            JSONObject().apply {
                put("target_id", targetId)
                put("result_status", report.resultStatus)
                put("memo", report.memo)
                put("result_len", report.resultLen)
                put("has_auth_code", report.hasAuthCode)
                put("result_keys", JSONArray(report.resultKeys))
                report.appInfo?.let { appInfo ->
                    put("app_package_name", appInfo.packageName)
                    put("app_version_name", appInfo.versionName)
                    put("app_version_code", appInfo.versionCode)
                    put("app_signature_md5", appInfo.signatureMd5)
                    put("app_signature_sha1", appInfo.signatureSha1)
                    put("app_signature_sha256", appInfo.signatureSha256)
                }
            },
        )
    }

    /**
     * Turns a server-supplied URL into one the app can load, and blank input gives "". A URL with
     * a scheme is returned unchanged. Anything else is appended to baseUrl with one leading slash
     * removed, so "img/a.png" and "/img/a.png" both become baseUrl + "/img/a.png".
     */
    fun absoluteUrl(url: String): String {
        if (url.isBlank()) {
            return ""
        }

        // URI throws on malformed input such as an unescaped space. runCatching turns that into ""
        // instead of an exception.
        return runCatching {
            val candidate = URI(url)
            if (candidate.isAbsolute) {
                url
            } else {
                "$baseUrl/${url.removePrefix("/")}"
            }
        }.getOrDefault("")
    }

    /**
     * A null array gives an empty list. Elements that are not JSON objects are skipped, so the
     * result can be shorter than the array. Because the function is inline, the transform lambda
     * is not allocated per call.
     */
    private inline fun <T> JSONArray?.parseEach(transform: (JSONObject) -> T): List<T> {
        if (this == null) {
            return emptyList()
        }

        val result = ArrayList<T>(length())
        for (i in 0 until length()) {
            optJSONObject(i)?.let { result.add(transform(it)) }
        }
        return result
    }

    /**
     * Sends a GET with an 8-second connect timeout and a 12-second read timeout. The request goes
     * out only when readResponse first asks for the status code.
     */
    private fun getData(
        path: String,
        params: Map<String, String> = emptyMap(),
        token: String? = null,
    ): JSONObject {
        val url = URL(buildUrl(path, params))
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 8000
            readTimeout = 12000
            setRequestProperty("Accept", "application/json")
            applyAuth(token)
        }
        return readResponse(connection)
    }

    /**
     * The POST variant. The body is the JSONObject's text encoded as UTF-8 (Kotlin's toByteArray
     * default), which matches the charset in the Content-Type header. sendAndRead writes it and
     * then reads the response.
     */
    private fun postData(
        path: String,
        body: JSONObject,
        token: String? = null,
    ): JSONObject {
        val url = URL(buildUrl(path, emptyMap()))
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 8000
            readTimeout = 12000
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            applyAuth(token)
        }
        return sendAndRead(connection, body.toString().toByteArray())
    }

    /**
     * DELETE sends no body, so like getData it goes straight to readResponse.
     */
    private fun deleteData(path: String, token: String? = null): JSONObject {
        val url = URL(buildUrl(path, emptyMap()))
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "DELETE"
            connectTimeout = 8000
            readTimeout = 12000
            setRequestProperty("Accept", "application/json")
            applyAuth(token)
        }
        return readResponse(connection)
    }

    /**
     * Same as postData but with PUT. The token parameter has no default, so every caller must pass
     * one, even if it is null.
     */
    private fun putData(
        path: String,
        body: JSONObject,
        token: String?,
    ): JSONObject {
        val url = URL(buildUrl(path, emptyMap()))
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "PUT"
            connectTimeout = 8000
            readTimeout = 12000
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            applyAuth(token)
        }
        return sendAndRead(connection, body.toString().toByteArray())
    }

    /**
     * Takes a prebuilt multipart body, and the boundary passed in must be the one used inside it.
     * The read timeout is 15 seconds, longer than the 12 used by the JSON helpers.
     */
    private fun multipartPostData(
        path: String,
        body: ByteArray,
        boundary: String,
        token: String?,
    ): JSONObject {
        val url = URL(buildUrl(path, emptyMap()))
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 8000
            readTimeout = 15000
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            applyAuth(token)
        }
        return sendAndRead(connection, body)
    }

    /**
     * Writes the whole payload and closes the output stream before any response is read. An
     * IOException during the write disconnects the connection and is rethrown, so the caller sees
     * the original error.
     */
    private fun sendAndRead(connection: HttpURLConnection, payload: ByteArray): JSONObject {
        try {
            connection.outputStream.use { output ->
                output.write(payload)
            }
        } catch (error: IOException) {
            connection.disconnect()
            throw error
        }
        return readResponse(connection)
    }

    /**
     * Non-2xx codes read errorStream, which can be null when the server sent no body; raw is then
     * "". The status and text both go to ApiHttpResponse.dataOrThrow, and its result is returned.
     * An IOException while connecting or reading disconnects the connection before it is rethrown.
     */
    private fun readResponse(connection: HttpURLConnection): JSONObject {
        try {
            val statusCode = connection.responseCode
            // 2xx means 200..299 inclusive, so a 204 reads inputStream.
            val stream = if (statusCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            val raw = stream?.use { it.bufferedReader().readText() }.orEmpty()
            return ApiHttpResponse.dataOrThrow(status = statusCode, body = raw)
        } catch (error: IOException) {
            connection.disconnect()
            throw error
        }
    }

    /**
     * No header is set for a null or blank token, so passing "" makes a call anonymous, just as
     * null does.
     */
    private fun HttpURLConnection.applyAuth(token: String?) {
        if (!token.isNullOrBlank()) {
            setRequestProperty("Authorization", "Bearer $token")
        }
    }

    /**
     * Prepends "/" when it is missing, so "api/x" and "/api/x" give the same URL. Query keys and
     * values are form-encoded with encode and joined by "&" in map order. Example:
     * {"page":"1","keyword":"a&b"} gives "?page=1&keyword=a%26b".
     */
    private fun buildUrl(path: String, params: Map<String, String>): String {
        val safePath = if (path.startsWith("/")) path else "/$path"
        return if (params.isEmpty()) {
            baseUrl + safePath
        } else {
            val query = params.entries.joinToString("&") { (key, value) ->
                "${key.encode()}=${value.encode()}"
            }
            "$baseUrl$safePath?$query"
        }
    }

    /**
     * Matches case-insensitively, so "image/PNG" gives png. Anything other than png or webp,
     * including gif, gives jpg.
     */
    private fun avatarExtension(mimeType: String): String {
        return when (mimeType.lowercase()) {
            "image/png" -> "png"
            "image/webp" -> "webp"
            else -> "jpg"
        }
    }

    /**
     * image_url goes through absoluteUrl. sort_order defaults to 0 when missing.
     */
    private fun JSONObject.toBanner(): HomeBanner {
        return HomeBanner(
            id = optString("id"),
            title = optString("title"),
            description = optString("description"),
            imageUrl = absoluteUrl(optString("image_url")),
            buttonText = optString("button_text"),
            actionType = optString("action_type"),
            actionValue = optString("action_value"),
            sortOrder = optInt("sort_order", 0),
        )
    }

    /**
     * stores becomes a flat string map and version_policies a per-platform map. A missing object
     * yields an empty map in both cases.
     */
    private fun JSONObject.toAppShareConfig(): AppShareConfig {
        return AppShareConfig(
            scheme = optString("scheme"),
            universalLinkBase = optString("universal_link_base"),
            androidDownloadUrl = optString("android_download_url"),
            iosAppStoreUrl = optString("ios_app_store_url"),
            iosTestUrl = optString("ios_test_url"),
            stores = optJSONObject("stores").toStringMap(),
            versionPolicies = optJSONObject("version_policies").toVersionPolicies(),
        )
    }

    /**
     * Each binding's flags default to false when absent, so a missing can_unbind reads as not
     * unbindable.
     */
    private fun JSONObject.parseIdentityBindings(): List<IdentityBinding> {
        return optJSONArray("bindings").parseEach { item ->
            IdentityBinding(
                provider = item.optString("provider"),
                displayName = item.optString("display_name"),
                bound = item.optBoolean("bound"),
                maskedValue = item.optString("masked_value"),
                canBind = item.optBoolean("can_bind"),
                canUnbind = item.optBoolean("can_unbind"),
            )
        }
    }

    private fun JSONObject.parseDeviceSessions(): DeviceSessionsPage {
        val devices = optJSONArray("devices").parseEach { item ->
            DeviceSession(
                id = item.optString("id"),
                platform = item.optString("platform"),
                deviceName = item.optString("device_name"),
                appVersion = item.optString("app_version"),
                lastLoginAt = item.optString("last_login_at"),
                lastSeenAt = item.optString("last_seen_at"),
                currentDevice = item.optBoolean("current_device"),
                canRevoke = item.optBoolean("can_revoke"),
            )
        }
        // max_active_devices falls back to 3 when the key is missing.
        return DeviceSessionsPage(
            maxActiveDevices = optInt("max_active_devices", 3),
            devices = devices,
        )
    }

    private fun JSONObject.toAnnouncement(): HomeAnnouncement {
        return HomeAnnouncement(
            id = optString("id"),
            title = optString("title"),
            content = optString("content"),
        )
    }

    /**
     * Recurses through "children", so the nesting depth follows the response. category_type
     * defaults to "normal" when absent.
     */
    private fun JSONObject.toCategoryNode(): CategoryNode {
        return CategoryNode(
            id = optString("id"),
            name = optString("name"),
            categoryType = optString("category_type", "normal"),
            videoCount = optInt("video_count"),
            children = optJSONArray("children").parseEach { it.toCategoryNode() },
        )
    }

    /**
     * cover_url is made absolute. price comes from resolveVideoSummaryPrice: if the "price" key is
     * present its value is used, otherwise "amount". Example: {"amount": 990} gives 990, while
     * {"price": 0, "amount": 990} gives 0. has is also true for a JSON null price, which optInt
     * then reads as 0.
     */
    private fun JSONObject.toVideoSummary(): VideoSummary {
        return VideoSummary(
            id = optString("id"),
            categoryId = optString("category_id"),
            categoryName = optString("category_name"),
            videoType = optInt("video_type"),
            title = optString("title"),
            description = optString("description"),
            coverUrl = absoluteUrl(optString("cover_url")),
            instructor = optString("instructor"),
            tags = optJSONArray("tags").stringList(),
            duration = optInt("duration"),
            originalPrice = optInt("original_price"),
            price = resolveVideoSummaryPrice(
                hasPrice = has("price"),
                price = optInt("price"),
                amount = optInt("amount"),
            ),
            viewCount = optInt("view_count"),
            likeCount = optInt("like_count"),
            progressSec = optInt("progress_sec"),
        )
    }

    /**
     * Here price is read directly, without the price/amount fallback used for summaries. A missing
     * free_unlock object leaves freeUnlock null.
     */
    private fun parseVideoPlay(data: JSONObject): VideoPlayInfo {
        // cover_url and video_url both pass through absoluteUrl, so a blank or malformed address
        // becomes "" instead of failing. Chapter fields default to 0, "" and false.
        return VideoPlayInfo(
            id = data.optString("id"),
            categoryId = data.optString("category_id"),
            categoryName = data.optString("category_name"),
            title = data.optString("title"),
            instructor = data.optString("instructor"),
            description = data.optString("description"),
            coverUrl = absoluteUrl(data.optString("cover_url")),
            videoUrl = absoluteUrl(data.optString("video_url")),
            duration = data.optInt("duration"),
            viewCount = data.optInt("view_count"),
            originalPrice = data.optInt("original_price"),
            price = data.optInt("price"),
            hasFullAccess = data.optBoolean("has_full_access"),
            paywallRequired = data.optBoolean("paywall_required"),
            paywallSec = data.optInt("paywall_sec"),
            favorited = data.optBoolean("favorited"),
            liked = data.optBoolean("liked"),
            likeCount = data.optInt("like_count"),
            commentCount = data.optInt("comment_count"),
            freeUnlock = data.optJSONObject("free_unlock")?.let(::parseFreeUnlockState),
            chapters = data.optJSONArray("chapters").parseEach { item ->
                VideoChapter(
                    chapterNo = item.optInt("chapter_no"),
                    title = item.optString("title"),
                    startSec = item.optInt("start_sec"),
                    endSec = item.optInt("end_sec"),
                    isFreePreview = item.optBoolean("is_free_preview"),
                )
            },
        )
    }

    /**
     * All counters default to 0 and all flags to false. Nothing here ties remainingCount to
     * grantedTotal or usedTotal.
     */
    private fun parseFreeUnlockState(data: JSONObject): FreeUnlockState {
        return FreeUnlockState(
            grantedTotal = data.optInt("granted_total"),
            usedTotal = data.optInt("used_total"),
            remainingCount = data.optInt("remaining_count"),
            maxUnlockCount = data.optInt("max_unlock_count"),
            currentVideoUnlocked = data.optBoolean("current_video_unlocked"),
            currentVideoUnlockSource = data.optString("current_video_unlock_source"),
            currentVideoUnlockLabel = data.optString("current_video_unlock_label"),
            canUnlockCurrentVideo = data.optBoolean("can_unlock_current_video"),
            canEarnInviteReward = data.optBoolean("can_earn_invite_reward"),
            statusText = data.optString("status_text"),
        )
    }

    /**
     * The total falls back to the number of top-level comments parsed; nested replies are not
     * counted.
     */
    private fun JSONObject.toVideoCommentListPage(): VideoCommentListPage {
        val comments = optJSONArray("comments").parseEach { it.toVideoComment() }
        return VideoCommentListPage(
            total = optInt("total", comments.size),
            comments = comments,
        )
    }

    /**
     * parent_id maps to null when it is absent, JSON null or blank, so top-level comments have no
     * parent in every case. Replies are parsed with this same function, to whatever depth the
     * response contains. The integer status is turned into a VideoCommentStatus by its from
     * function.
     */
    private fun JSONObject.toVideoComment(): VideoComment {
        return VideoComment(
            id = optString("id"),
            videoId = optString("video_id"),
            userId = optString("user_id"),
            parentId = if (isNull("parent_id")) null else optString("parent_id").takeIf { it.isNotBlank() },
            nickname = optString("nickname"),
            avatarUrl = absoluteUrl(optString("avatar_url")),
            content = optString("content"),
            status = VideoCommentStatus.from(optInt("status")),
            likeCount = optInt("like_count"),
            replyCount = optInt("reply_count"),
            liked = optBoolean("liked"),
            replies = optJSONArray("replies").parseEach { it.toVideoComment() },
            createdAt = optString("created_at"),
        )
    }

    private fun JSONObject.toToggleFavoriteResult(): ToggleFavoriteResult {
        return ToggleFavoriteResult(
            favorited = optBoolean("favorited"),
            message = optString("message"),
        )
    }

    private fun JSONObject.toToggleLikeResult(): ToggleLikeResult {
        return ToggleLikeResult(
            liked = optBoolean("liked"),
            message = optString("message"),
        )
    }

    /**
     * Absent fields give an empty comment id, false and 0.
     */
    private fun JSONObject.toToggleCommentLikeResult(): ToggleCommentLikeResult {
        return ToggleCommentLikeResult(
            commentId = optString("comment_id"),
            liked = optBoolean("liked"),
            likeCount = optInt("like_count"),
        )
    }

    /**
     * Prices are kept as the ints the server sends, with no unit conversion here. covered and
     * pendingOrderBlocked default to false.
     */
    private fun JSONObject.toCourseProduct(): CourseProduct {
        return CourseProduct(
            id = optString("id"),
            name = optString("name"),
            scopeType = optString("scope_type"),
            targetName = optString("target_name"),
            originalPrice = optInt("original_price"),
            price = optInt("price"),
            covered = optBoolean("covered"),
            pendingOrderBlocked = optBoolean("pending_order_blocked"),
            pendingOrderReason = optString("pending_order_reason"),
            videoCount = optInt("video_count"),
        )
    }

    /**
     * A missing product is parsed from an empty object. total_amount and payable_amount each fall
     * back to "amount", which itself defaults to 0. Example: {"amount": 500} gives a totalAmount
     * of 500 and a payableAmount of 500.
     */
    private fun JSONObject.toCourseOrderPreview(): CourseOrderPreview {
        return CourseOrderPreview(
            product = (optJSONObject("product") ?: JSONObject()).toCourseProduct(),
            totalAmount = optInt("total_amount", optInt("amount")),
            creditAmount = optInt("credit_amount"),
            discountAmount = optInt("discount_amount"),
            payableAmount = optInt("payable_amount", optInt("amount")),
            scopeSummary = optString("scope_summary"),
        )
    }

    /**
     * Both the order's and each item's totalAmount fall back to payable_amount when total_amount
     * is absent. Example: an item with payable_amount 300 and no total reports 300 for both.
     */
    private fun JSONObject.toCourseOrder(): CourseOrder {
        return CourseOrder(
            id = optString("id"),
            orderNo = optString("order_no"),
            status = optString("status"),
            payableAmount = optInt("payable_amount"),
            provider = optString("provider"),
            items = optJSONArray("items").parseEach { item ->
                OrderItem(
                    id = item.optString("id"),
                    productId = item.optString("product_id"),
                    productName = item.optString("product_name"),
                    scopeType = item.optString("scope_type"),
                    payableAmount = item.optInt("payable_amount"),
                    targetName = item.optString("target_name"),
                    videoCount = item.optInt("video_count"),
                    creditedVideoCount = item.optInt("credited_video_count"),
                    totalAmount = item.optInt("total_amount", item.optInt("payable_amount")),
                    creditAmount = item.optInt("credit_amount"),
                    scopeSummary = item.optString("scope_summary"),
                )
            },
            totalAmount = optInt("total_amount", optInt("payable_amount")),
            creditAmount = optInt("credit_amount"),
            discountAmount = optInt("discount_amount"),
            paidAmount = optInt("paid_amount"),
            payChannel = optString("pay_channel"),
            expiredAt = optString("expired_at"),
            createdAt = optString("created_at"),
            paidAt = optString("paid_at"),
        )
    }

    /**
     * A missing request_payment becomes an empty object, which makes order_string and every
     * signing field "". Those fields are read from request_payment under camelCase keys, while
     * mode, provider, message and prepay_id are read from the outer object under snake_case keys.
     * The seven signing values are passed as a map to WechatPayParams.from.
     */
    private fun JSONObject.toPaymentInfo(): PaymentInfo {
        val requestPayment = optJSONObject("request_payment") ?: JSONObject()
        return PaymentInfo(
            mode = optString("mode"),
            provider = optString("provider"),
            message = optString("message"),
            prepayId = optString("prepay_id"),
            orderString = requestPayment.optString("order_string"),
            wechatPay = WechatPayParams.from(
                mapOf(
                    "appId" to requestPayment.optString("appId"),
                    "partnerId" to requestPayment.optString("partnerId"),
                    "prepayId" to requestPayment.optString("prepayId"),
                    "packageValue" to requestPayment.optString("packageValue"),
                    "nonceStr" to requestPayment.optString("nonceStr"),
                    "timeStamp" to requestPayment.optString("timeStamp"),
                    "sign" to requestPayment.optString("sign"),
                ),
            ),
        )
    }

    /**
     * amount defaults to 0. The orders array lists each order the invoice covers, with non-object
     * entries skipped.
     */
    private fun JSONObject.toInvoiceRecord(): InvoiceRecord {
        return InvoiceRecord(
            id = optString("id"),
            orderNo = optString("order_no"),
            orderId = optString("order_id"),
            amount = optInt("amount"),
            titleType = optString("title_type"),
            titleName = optString("title_name"),
            email = optString("email"),
            status = optString("status"),
            createdAt = optString("created_at"),
            orders = optJSONArray("orders").parseEach { item ->
                InvoiceOrder(
                    orderId = item.optString("order_id"),
                    orderNo = item.optString("order_no"),
                    amount = item.optInt("amount"),
                )
            },
        )
    }

    /**
     * A missing "user" object is parsed as empty, so user is never null, and a missing token
     * becomes "".
     */
    private fun JSONObject.toLoginResult(): LoginResult {
        return LoginResult(
            token = optString("token"),
            user = (optJSONObject("user") ?: JSONObject()).toUserProfile(),
        )
    }

    /**
     * avatar_url is made absolute, and role defaults to 0.
     */
    private fun JSONObject.toUserProfile(): UserProfile {
        return UserProfile(
            uid = optString("uid"),
            nickname = optString("nickname"),
            avatarUrl = absoluteUrl(optString("avatar_url")),
            phone = optString("phone"),
            role = optInt("role"),
        )
    }

    /**
     * Every flag defaults to false, and a false has_partner makes fetchPartnerDashboard stop after
     * the access call.
     */
    private fun JSONObject.toPartnerAccess(): PartnerAccess {
        return PartnerAccess(
            hasPartner = optBoolean("has_partner"),
            hasCreatorRole = optBoolean("has_creator_role"),
            hasPromoterRole = optBoolean("has_promoter_role"),
            canViewStatements = optBoolean("can_view_statements"),
            settlementProfileCompleted = optBoolean("settlement_profile_completed"),
        )
    }

    private fun JSONObject.toPartnerMe(): PartnerMe {
        return PartnerMe(
            displayName = optString("display_name"),
            realName = optString("real_name"),
            mobile = optString("mobile"),
            status = optString("status"),
            hasCreatorRole = optBoolean("has_creator_role"),
            hasPromoterRole = optBoolean("has_promoter_role"),
            settlementProfileCompleted = optBoolean("settlement_profile_completed"),
        )
    }

    private fun JSONObject.toCreatorOverview(): CreatorOverview {
        return CreatorOverview(
            totalEarnings = optInt("total_earnings"),
            pendingEarnings = optInt("pending_earnings"),
            paidEarnings = optInt("paid_earnings"),
            totalSales = optInt("total_sales"),
            totalOrderCount = optInt("total_order_count"),
            totalViewCount = optInt("total_view_count"),
            totalLikeCount = optInt("total_like_count"),
            totalFavoriteCount = optInt("total_favorite_count"),
        )
    }

    private fun JSONObject.toPromoterOverview(): PromoterOverview {
        return PromoterOverview(
            totalEarnings = optInt("total_earnings"),
            pendingEarnings = optInt("pending_earnings"),
            currentMonthEarnings = optInt("current_month_earnings"),
            boundUserCount = optInt("bound_user_count"),
            paidUserCount = optInt("paid_user_count"),
            paidOrderCount = optInt("paid_order_count"),
            totalGMV = optInt("total_gmv"),
            totalDiscountAmount = optInt("total_discount_amount"),
        )
    }

    /**
     * The rates are doubles that default to 0.0. max_uses and status are read as ints that default
     * to 0.
     */
    private fun JSONObject.toPromoterCode(): PromoterCode {
        return PromoterCode(
            code = optString("code"),
            discountRate = optDouble("discount_rate", 0.0),
            commissionRate = optDouble("commission_rate", 0.0),
            maxUses = optInt("max_uses"),
            status = optInt("status"),
        )
    }

    /**
     * preferred_channel passes through normalizePartnerPayoutChannel, so an absent value reads as
     * the default channel. The avatar URL is made absolute.
     */
    private fun JSONObject.toPartnerSettlementProfile(): PartnerSettlementProfile {
        return PartnerSettlementProfile(
            realName = optString("real_name"),
            mobile = optString("mobile"),
            wechatOpenId = optString("wechat_open_id"),
            wechatNickname = optString("wechat_nickname"),
            wechatAvatarUrl = absoluteUrl(optString("wechat_avatar_url")),
            alipayAccount = optString("alipay_account"),
            alipayUserId = optString("alipay_user_id"),
            accountName = optString("account_name"),
            preferredChannel = normalizePartnerPayoutChannel(optString("preferred_channel")),
            verificationStatus = optString("verification_status"),
            completed = optBoolean("completed"),
        )
    }

    /**
     * Every payout channel field is normalized: the top level, the splits and the payout records.
     * wechat_transfer is optional per record and null when missing. Amounts are ints that default
     * to 0.
     */
    private fun JSONObject.toPartnerStatement(): PartnerStatement {
        return PartnerStatement(
            id = optString("id"),
            periodMonth = optString("period_month"),
            statementNo = optString("statement_no"),
            partnerName = optString("partner_name"),
            creatorAmount = optInt("creator_amount"),
            promoterAmount = optInt("promoter_amount"),
            totalAmount = optInt("total_amount"),
            status = optString("status"),
            preferredPayoutChannel = normalizePartnerPayoutChannel(optString("preferred_payout_channel")),
            preferredPayoutChannelLabel = optString("preferred_payout_channel_label"),
            channelSplits = optJSONArray("channel_splits").parseEach { item ->
                StatementChannelSplit(
                    channel = normalizePartnerPayoutChannel(item.optString("channel")),
                    channelLabel = item.optString("channel_label"),
                    orderCount = item.optInt("order_count"),
                    amount = item.optInt("amount"),
                )
            },
            payoutRecords = optJSONArray("payout_records").parseEach { item ->
                PartnerPayoutRecord(
                    id = item.optString("id"),
                    channel = normalizePartnerPayoutChannel(item.optString("channel")),
                    channelLabel = item.optString("channel_label"),
                    amount = item.optInt("amount"),
                    status = item.optString("status"),
                    provider = item.optString("provider"),
                    externalTxnNo = item.optString("external_txn_no"),
                    wechatTransfer = item.optJSONObject("wechat_transfer")?.let { transfer ->
                        WechatTransferInfo(
                            mchId = transfer.optString("mch_id"),
                            appId = transfer.optString("app_id"),
                            packageInfo = transfer.optString("package_info"),
                            outBillNo = transfer.optString("out_bill_no"),
                            transferBillNo = transfer.optString("transfer_bill_no"),
                            state = transfer.optString("state"),
                            needsConfirm = transfer.optBoolean("needs_confirm"),
                        )
                    },
                    failureReason = item.optString("failure_reason"),
                    paidAt = item.optString("paid_at"),
                    createdAt = item.optString("created_at"),
                )
            },
            orderGroups = optJSONArray("order_groups").parseEach { item ->
                PartnerStatementOrderGroup(
                    id = item.optString("id"),
                    orderNo = item.optString("order_no"),
                    payChannel = item.optString("pay_channel"),
                    productName = item.optString("product_name"),
                    partnerAmount = item.optInt("partner_amount"),
                    itemCount = item.optInt("item_count"),
                    bizDate = item.optString("biz_date"),
                )
            },
            createdAt = optString("created_at"),
            updatedAt = optString("updated_at"),
        )
    }

    /**
     * role_labels and video_titles drop blank entries through stringList. promoter_config is null
     * when absent, and share_ratio defaults to 0.0.
     */
    private fun JSONObject.toPartnerBindPreview(): PartnerBindPreview {
        return PartnerBindPreview(
            displayName = optString("display_name"),
            realName = optString("real_name"),
            mobileMasked = optString("mobile_masked"),
            hasCreatorRole = optBoolean("has_creator_role"),
            hasPromoterRole = optBoolean("has_promoter_role"),
            roleLabels = optJSONArray("role_labels").stringList(),
            videoCount = optInt("video_count"),
            videoTitles = optJSONArray("video_titles").stringList(),
            videoSummary = optString("video_summary"),
            creatorAssignments = optJSONArray("creator_assignments").parseEach { item ->
                PartnerBindCreatorAssignment(
                    videoId = item.optString("video_id"),
                    videoTitle = item.optString("video_title"),
                    assignmentTypeLabel = item.optString("assignment_type_label"),
                    shareRatio = item.optDouble("share_ratio", 0.0),
                )
            },
            hasPromoterCode = optBoolean("has_promoter_code"),
            promoterCode = optString("promoter_code"),
            promoterConfig = optJSONObject("promoter_config")?.let { promoterConfig ->
                PartnerBindPromoterConfig(
                    code = promoterConfig.optString("code"),
                    discountRate = promoterConfig.optDouble("discount_rate", 0.0),
                    commissionRate = promoterConfig.optDouble("commission_rate", 0.0),
                    maxUses = promoterConfig.optInt("max_uses"),
                )
            },
        )
    }

    private fun JSONObject.toPartnerBindConfirmResult(): PartnerBindConfirmResult {
        return PartnerBindConfirmResult(
            displayName = optString("display_name"),
            realName = optString("real_name"),
            mobile = optString("mobile"),
            status = optString("status"),
            hasCreatorRole = optBoolean("has_creator_role"),
            hasPromoterRole = optBoolean("has_promoter_role"),
            settlementProfileCompleted = optBoolean("settlement_profile_completed"),
        )
    }
}

/**
 * Uses form-style encoding with UTF-8: spaces become "+", and "/", "?", "&" and "=" become percent
 * escapes, so an encoded value never splits a path or a query.
 */
internal fun String.encode(): String = URLEncoder.encode(this, StandardCharsets.UTF_8.name())

/**
 * Trims, then matches case-sensitively. Only "ALIPAY_ACCOUNT" is kept; every other input,
 * including blank, maps to "WECHAT_BALANCE". Example: " ALIPAY_ACCOUNT " keeps the account
 * channel, but "alipay_account" does not.
 */
internal fun normalizePartnerPayoutChannel(channel: String): String =
    when (channel.trim()) {
        "ALIPAY_ACCOUNT" -> "ALIPAY_ACCOUNT"
        else -> "WECHAT_BALANCE"
    }

/**
 * Writes invite_token only for a non-blank value, and writes its trimmed form.
 */
internal fun JSONObject.putInviteToken(inviteToken: String) {
    inviteToken.trim().takeIf { it.isNotBlank() }?.let { put("invite_token", it) }
}

/**
 * A null array gives an empty list. optString turns non-string elements into text, and blank
 * results are dropped, so the list can be shorter than the array.
 */
internal fun JSONArray?.stringList(): List<String> {
    if (this == null) return emptyList()
    return List(length()) { index -> optString(index) }.filter { it.isNotBlank() }
}

private fun <T> JSONArray?.toList(mapper: (JSONObject) -> T): List<T> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { index -> optJSONObject(index) }.map(mapper)
}

/**
 * A null object gives an empty map. Otherwise every key maps to the optString of its value, in the
 * order keys() yields them.
 */
internal fun JSONObject?.toStringMap(): Map<String, String> {
    if (this == null) return emptyMap()
    return this
        .keys()
        .asSequence()
        .associateWith { optString(it) }
}

/**
 * Entries whose value is not a JSON object are skipped. Missing build numbers read as 0 through
 * optLong, and update_title falls back to a fixed default title.
 */
internal fun JSONObject?.toVersionPolicies(): Map<String, AppVersionPolicy> {
    if (this == null) return emptyMap()
    return this
        .keys()
        .asSequence()
        .mapNotNull { platform ->
            val item = optJSONObject(platform) ?: return@mapNotNull null
            platform to AppVersionPolicy(
                latestVersionName = item.optString("latest_version_name"),
                latestBuildNumber = item.optLong("latest_build_number"),
                minSupportedBuildNumber = item.optLong("min_supported_build_number"),
                updateTitle = item.optString("update_title", "发现新版本"),
                updateNotes = item.optString("update_notes"),
                forceUpdate = item.optBoolean("force_update"),
                storeUrl = item.optString("store_url")
            )
        }
        .toMap()
}

/**
 * Uses price whenever the key exists, even with a value of 0, and falls back to amount only when
 * it is absent. Example: (true, 0, 990) gives 0 and (false, 0, 990) gives 990.
 */
fun resolveVideoSummaryPrice(hasPrice: Boolean, price: Int, amount: Int): Int {
    return if (hasPrice) price else amount
}
