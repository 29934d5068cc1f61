/*
 * Exposes the SDK singletons; config and auth can be read but not reassigned outside.
 */
package zaltavel.sdk

object ServiceLocator {
    var config = SdkConfig
        private set
    private var prefs = PrefsStore
    private var session = Session
    var auth = AuthClient
        private set
}
