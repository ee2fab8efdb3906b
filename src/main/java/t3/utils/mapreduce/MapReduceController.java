package t3.utils.mapreduce;

/** Runs map-reduce jobs. */
public interface MapReduceController {
}
