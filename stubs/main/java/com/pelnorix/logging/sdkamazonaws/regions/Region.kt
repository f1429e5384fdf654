// Stand-in for the repackaged Region (com.pelnorix.logging.sdkamazonaws).
package com.pelnorix.logging.sdkamazonaws.regions

class Region private constructor(regions: Regions) {
    companion object {
        @JvmStatic
        fun getRegion(regions: Regions): Region = Region(regions)
    }
}
