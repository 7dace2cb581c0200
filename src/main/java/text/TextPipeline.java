package text;

/**
 * The pipeline that hands a list of text fragments to each styling step.
 */
public interface TextPipeline {
}
