// Stand-in for the repackaged AWS Region (com.pelnorix.logging.sdkamazonaws).
package com.pelnorix.logging.sdkamazonaws.regions

class Region private constructor(val regions: Regions) {
    companion object {
        @JvmStatic
        fun getRegion(regions: Regions): Region = Region(regions)
    }
}
