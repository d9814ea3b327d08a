// Stand-in for the engine's counter utility.
package util

class Counter(var count: Int)
