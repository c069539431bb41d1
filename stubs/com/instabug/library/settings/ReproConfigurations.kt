// Stand-in for the absent host core library: the repro modes per feature (repro proxy auth id to mode).
package com.instabug.library.settings

class ReproConfigurations(val modesMap: Map<Int, Int>)
