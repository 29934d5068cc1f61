/*
 * Unchecked. The tests expect it from SdkConfig.init when the API key is empty.
 */
package exception

class ConfigException(message: String) : RuntimeException(message)
