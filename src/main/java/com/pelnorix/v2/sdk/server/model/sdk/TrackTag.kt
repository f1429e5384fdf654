/*
 * Holds a tag string with an optional type and source.
 */
package com.pelnorix.v2.sdk.server.model.sdk

class TrackTag {

    var tag: String
    var type: String? = null
        /**
         * Outside this module, type can be set only through the three-argument constructor.
         */
        internal set
    var source: String? = null

    constructor(tag: String, source: String? = null) {
        this.tag = tag
        this.source = source
    }

    /**
     * Delegates to the two-argument constructor first, then sets type.
     */
    constructor(tag: String, type: String, source: String?) : this(tag, source) {
        this.type = type
    }

    override fun toString(): String {
        return "TrackTag(tag=$tag, type=$type, source=$source)"
    }
}
