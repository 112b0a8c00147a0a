// Stand-in for the Opus library (top.oply.opuslib): decodes with Debian's opusdec.
package top.oply.opuslib

class OpusTool {
    /** Decodes the Opus file [fileName] to the WAV file [fileNameOut]; [option] holds more opusdec options. */
    fun decode(fileName: String, fileNameOut: String, option: String?): Int {
        val options = option?.split(" ")?.filter { it.isNotEmpty() } ?: emptyList()
        return ProcessBuilder(listOf("opusdec", "--quiet") + options + listOf(fileName, fileNameOut))
            .inheritIO().start().waitFor()
    }
}
