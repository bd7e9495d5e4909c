/*
 * A name paired with any value, which MapUtils turns into map entries.
 */
package tuples

data class NamedValue(val name: String, val value: Any?)
