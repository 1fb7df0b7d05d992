/*
 * Prefix styles WhatsNewDialog can put before each item.
 */
package app.whatsnew

enum class BulletStyle {
    ASTERISK,
    CIRCULAR_DOT,
    HASH,
    NUMERICAL,
    STAR
}
