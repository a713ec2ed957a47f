// Stand-in for the healthbox ad union's listener of the ads-enabled switch.
package com.healthbox.cnadunion

interface AdStatusListener {
    fun onAdEnabled()
}
