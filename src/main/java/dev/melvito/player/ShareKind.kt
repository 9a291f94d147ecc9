/*
 * Names four kinds of share, one constant each: SMB, WebDAV, Jellyfin, Emby.
 */
package dev.melvito.player

enum class ShareKind { SMB, WEBDAV, JELLYFIN, EMBY }
