package t3.utils.backgroundoperationui;

/** Shows the operations running in the background. */
public class BackgroundOperationController {
}
