/*
 * Implements MapReduceController and adds no members of its own.
 */
package t3.utils.mapreduce;

public class MongoMapReduceController implements MapReduceController {
}
