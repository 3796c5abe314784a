/**
 * A piece of the puzzle, as the boards create them.
 */
final class PlayerActor extends Actor {
}
