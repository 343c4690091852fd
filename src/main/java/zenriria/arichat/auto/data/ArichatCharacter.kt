package zenriria.arichat.auto.data

/**
 * An Agnai character: its name and its UUID.
 */
class ArichatCharacter(val name: String, val UUID: String)
