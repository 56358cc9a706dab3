package top.mrot.MroTUtils

import com.google.gson.internal.LinkedTreeMap

/**
 * Keys of the preferences and cookies, and dotted paths into the servers' JSON answers.
 */
object MroTStrKeys {
    const val mrotUrlIGWww = "https://www.instagram.com/"
    const val mrotUrlIG = "https://instagram.com/"

    const val mrotKeyPrefServer = "mrotServer"
    const val mrotKeyPrefCookie = "mrotCookie"
    const val mrotKeyPrefRate = "mrotRate"
    const val mrotKeyPrefBanLikes = "mrotBanLikes"
    const val mrotKeyPrefBanFollowers = "mrotBanFollowers"

    const val mrotKeyCookieSession = "sessionid"
    const val mrotKeyCookieUserId = "ds_user_id"

    const val mrotKeyUName = "username"
    const val mrotKeyUPass = "password"
    const val mrotKeyTwoFactCode = "verification_code"
    const val mrotKeyTwoFactId = "two_factor_identifier"

    const val mrotKeyApiV1ProfilePK = "logged_in_user.pk"
    const val mrotKeyAuthUser = "user"
    const val mrotKeyTwoFactor = "two_factor_required"
    const val mrotKeyTwoFactorUserName = "two_factor_info.username"
    const val mrotKeyTwoFactorPhone = "two_factor_info.obfuscated_phone_number"
    const val mrotKeyTwoFactorId = "two_factor_info.two_factor_identifier"
    const val mrotKeyMessage = "message"
    const val mrotDataCheckPointRequired = "checkpoint_required"
    const val mrotDataChallengeRequired = "challenge_required"
    const val mrotKeyCheckPointUrl = "checkpoint_url"
    const val mrotKeyApiPathChallenge = "challenge.api_path"

    const val mrotKeyShareDataUname = "user.username"
    const val mrotKeyShareDataProfPic = "user.profile_pic_url"
    const val mrotKeyAppBalanceLikes = "balance.likes"
    const val mrotKeyAppBalanceFollowers = "balance.followers"
    const val mrotKeyAppSleepTime = "sleep_time"
    const val mrotKeyAppError = "error"

    const val mrotKeyPostId = "graphql.shortcode_media.id"
    const val mrotKeyPostShortCode = "graphql.shortcode_media.shortcode"
    const val mrotKeyPostPic = "graphql.shortcode_media.display_url"
    const val mrotKeyPostIspriv = "graphql.shortcode_media.owner.is_private"
    const val mrotKeyPostIdOwner = "graphql.shortcode_media.owner.id"
    const val mrotKeyPostUnameOwner = "graphql.shortcode_media.owner.username"
    const val mrotKeyPostPicOwner = "graphql.shortcode_media.owner.profile_pic_url"
    const val mrotKeyFollowerId = "graphql.user.id"
    const val mrotKeyFollowerUname = "graphql.user.username"
    const val mrotKeyFollowerPic = "graphql.user.profile_pic_url"
    const val mrotKeyFollowerIspriv = "graphql.user.is_private"

    const val mrotKeyFeedItems = "items"
    const val mrotKeyFeedId = "id"
    const val mrotKeyLikers = "users"
    const val mrotKeyLikerPk = "pk"
    const val mrotKeyEdgeUsersCnt = "count"
    const val mrotKeyEdgeUsersUname = "username"
    const val mrotKeyEdgeUsersPic = "profile_pic_url"

    /** Hands the text back as it is. */
    fun mrotReplaceKey(text: String): String = text

    /** Walks a dotted path through nested maps; null where a step is missing. */
    fun mrotValByPath(linkedTreeMap: LinkedTreeMap<*, *>?, path: String): Any? =
        path.split(".").fold(linkedTreeMap as Any?) { node, key -> (node as? Map<*, *>)?.get(key) }

    fun mrotStrByPath(linkedTreeMap: LinkedTreeMap<*, *>?, path: String): String? =
        mrotValByPath(linkedTreeMap, path)?.toString()
}
