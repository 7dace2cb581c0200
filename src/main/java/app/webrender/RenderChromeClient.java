package app.webrender;

// N6B-SKELETON
public class RenderChromeClient {
}
