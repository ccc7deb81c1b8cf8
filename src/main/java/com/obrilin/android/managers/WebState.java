/*
 * Shared, injected singleton holding what the manual viewer is currently showing: the web view,
 * layer and filter selection, PDF fit mode, visible anchors and section, thumbnail and notices
 * visibility, and a back-navigation stack of manuals. Setters for the layer, the filter and the
 * fit mode also push the change to the web view through WebViewEvents, so the web view, and for
 * the fit mode the current manual, should be set before those setters are called. The other
 * setters only store their values. setFilters drops a selected filter that is no longer in the new
 * list.
 */
package com.obrilin.android.managers;

import com.obrilin.android.domain.Filter;
import com.obrilin.android.domain.Manual;
import com.obrilin.android.domain.TocSection;
import com.obrilin.android.events.WebViewEvents;
import com.obrilin.android.view.ObservableWebView;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Class containing the state of the WebView, Manual etc.
 */
@Singleton
public class WebState {

    /**
     * Each constant pairs an integer code, which from() maps back, with a one-letter key.
     */
    public enum PdfFitState{
        WIDTH(1),
        HEIGHT(2),
        PAGE(3);

        private int value;

        private PdfFitState(int value){
            this.value = value;
        }

        /**
         * Any code other than 1 or 2 falls back to PAGE, so 0 or 7 both give PAGE.
         */
        public static PdfFitState from(int value){
            switch(value){
                case 1: return WIDTH;
                case 2: return HEIGHT;
                default: return PAGE;
            }
        }

        public int getValue() {
            return value;
        }

        public String getKey(){
            switch (this) {
                case WIDTH:
                    return "W";
                case HEIGHT:
                    return "H";
                default:
                    return "P";
            }
        }

    }

    private ObservableWebView webView;

    private int [] layers;
    /**
     * Starts at 3 until a layer is selected.
     */
    private int selectedLayer = 3;
    private List<Filter> filters;
    private Filter selectedFilter;


    /**
     * The current PDF fit mode, WIDTH by default.
     */
    private PdfFitState pdfFitState = PdfFitState.WIDTH;

    private Manual currentManual;

    // Holds Manual object history for back navigation
    private List<Manual> manualHistory = new ArrayList<Manual>();

    /**
     * The identifier of the HTML anchor that was opened externally.
     */
    private String externallyOpenedAnchor;

    /**
     * The anchor that is currently visible in the HTML viewer pane.
     */
    private String currentVisibleAnchor;

    /**
     * The anchor that should be approached when opening an HTML page.
     */
    private String loadAnchor;


    private TocSection currentVisibleSection;
    private String[] navigationData;

    // Contains the boolean of whether the thumbnails should be visible.
    private boolean thumbnailsVisible = true;

    private boolean noticesFragmentVisible = false;

    /**
     * Used by the injection adapter, which leaves webView null until setWebView is called.
     */
    @Inject
    public WebState() {
    }

    public WebState(ObservableWebView webView) {
        this.webView = webView;
    }

    public ObservableWebView getWebView() {
        return webView;
    }

    public void setWebView(ObservableWebView webView) {
        this.webView = webView;
    }

    public int[] getLayers() {
        return layers;
    }

    public void setLayers(int[] layers) {
        this.layers = layers;
    }

    public int getSelectedLayer() {
        return selectedLayer;
    }

    /**
     * Stores the layer, then sends it to the web view held at that moment.
     */
    public void setSelectedLayer(int selectedLayer) {
        this.selectedLayer = selectedLayer;
        WebViewEvents.updateLayerState(this.webView, selectedLayer);
    }

    public List<Filter> getFilters() {
        return filters;
    }

    /**
     * While a filter is selected, the new list must not be null, because the membership check
     * iterates over it.
     */
    public void setFilters(List<Filter> filters) {
        this.filters = filters;
        //set selected filter back to null if it is not in the new list of filters
        checkIfFilterInCurrentList();
    }


    public Filter getSelectedFilter() {
        return selectedFilter;
    }

    public void setSelectedFilter(Filter selectedFilter) {
        this.selectedFilter = selectedFilter;
        WebViewEvents.updateFilterState(this.webView, selectedFilter);
    }

    /**
     * Keys are compared ignoring case: a selected filter with key "ABC" survives a new list
     * containing "abc". If no key matches, the selection is cleared through setSelectedFilter,
     * which also notifies the web view.
     */
    private void checkIfFilterInCurrentList() {
        if(getSelectedFilter()!=null){

            for(Filter filter : getFilters())
                if(filter.getKey().equalsIgnoreCase(getSelectedFilter().getKey()))
                    return;

            setSelectedFilter(null);
        }


    }


    public PdfFitState getPdfFitState() {
        return pdfFitState;
    }

    /**
     * The web view is notified with currentManual, not with the new state, so the manual should
     * already be set.
     */
    public void setPdfFitState(PdfFitState pdfFitState) {
        this.pdfFitState = pdfFitState;
        WebViewEvents.updatePdfFitState(this.webView, currentManual);
    }

    public Manual getCurrentManual() {
        return currentManual;
    }

    public void setCurrentManual(Manual currentManual) {
        this.currentManual = currentManual;
    }

    public String getCurrentVisibleAnchor() {
        return currentVisibleAnchor;
    }

    public void setCurrentVisibleAnchor(String currentVisibleAnchor) {
        this.currentVisibleAnchor = currentVisibleAnchor;
    }

    public String getExternallyOpenedAnchor() {
        return externallyOpenedAnchor;
    }

    public void setExternallyOpenedAnchor(String anchorSearchString) {
        this.externallyOpenedAnchor = anchorSearchString;
    }

    public TocSection getCurrentVisibleSection() {
        return currentVisibleSection;
    }

    public void setCurrentVisibleSection(TocSection currentVisibleSection) {
        this.currentVisibleSection = currentVisibleSection;
    }

    public String[] getNavigationData() {
        return navigationData;
    }

    public void setNavigationData(String[] navigationData) {
        this.navigationData = navigationData;
    }

    public String getLoadAnchor() {
        return loadAnchor;
    }

    public void setLoadAnchor(String loadAnchor) {
        this.loadAnchor = loadAnchor;
    }

    public void setThumbnailsVisible(boolean thumbnailsVisible){
        this.thumbnailsVisible = thumbnailsVisible;
    }

    public boolean getThumbnailsVisible(){
        return this.thumbnailsVisible;
    }
    public void setNoticesFragmentVisible(boolean noticesVisible){
        this.noticesFragmentVisible = noticesVisible;
    }
    public boolean isNoticesFragmentVisible() {
         return this.noticesFragmentVisible;
    }

    /**
     * History is used as a stack: the newest manual is at the end of the list.
     */
    public void addManualHistory(Manual manual) {
        manualHistory.add(manual);
    }

    /**
     * Does nothing on an empty history.
     */
    public void popManualHistory() {
        if(manualHistory.size() > 0) {
            manualHistory.remove(manualHistory.size() - 1);
        }
    }

    public void clearManualHistory() {
        manualHistory.clear();
    }

    /**
     * Returns the Manual that is currently at the top of the backwards manual stack, null
     * if there are no manuals in the stack
     */
    public Manual getLatestManual() {
        if(manualHistory.size() > 0) {
            return manualHistory.get(manualHistory.size() - 1);
        }else {
            return null;
        }
    }
}
