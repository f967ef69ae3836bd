/*
 * Fills a product detail fragment's views from the activity's ProductDetailModel and hands out its
 * buttons. The activity and the container are held through weak references; each method fetches
 * them again and returns early, or returns null from the getters, when either has been collected,
 * so callers must handle a null button. The basic child views are resolved once at construction
 * and reused. showBasicInfo builds the image pager and the specification list; tapping a
 * specification value records it in the model and asks the fragment to refresh, while
 * ProductSpecAdapter reads the model's selection to style each value.
 */
package cn.lorlavik.tekismmall.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.activity.ProductDetailActivity;
import cn.lorlavik.tekismmall.entity.MallApplication;
import cn.lorlavik.tekismmall.fragment.ProductFragment;
import cn.lorlavik.tekismmall.model.ProductDetailModel;
import cn.lorlavik.tekismmall.util.ViewUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class ProductFragmentView {
    private WeakReference<ProductDetailActivity> activityRef; // 顶层provider Activity 弱引用
    private WeakReference<View> containerRef;       // 当前容器弱应用
    private BaseProductInfoView infoView;           // 产品基本信息视图
    /**
     * Held strongly, unlike the activity and container, because the spec value click handler calls
     * back into it.
     */
    private ProductFragment fragment;

    public ProductFragmentView(ProductDetailActivity activity, ProductFragment fragment, View container){
        this.activityRef = new WeakReference<>(activity);
        this.containerRef = new WeakReference<>(container);
        this.fragment = fragment;
        // The basic info views are looked up once from the container given here.
        this.infoView = new BaseProductInfoView(container);
    }

    /**
     *显示产品的基本信息
     */
    public void showBasicInfo(){
        ProductDetailActivity activity = this.activityRef.get();
        if (activity == null) return ;
        ProductDetailModel model =  activity.getDataModel();

        infoView.productName.setText(model.getName());
        infoView.price.setText("￥"+ ViewUtils.formatCurrency(model.getPrice()));
        // Stock is wrapped in fixed text, e.g. a stock of 12 reads "库存12件".
        infoView.stock.setText("库存"+String.valueOf(model.getStock())+"件");
        // Concatenating with an empty string turns the count into text.
        infoView.currCount.setText(""+model.getCount());

        // 显示产品图片
        ImageLoader loader = ImageLoader.getInstance();
        // One new ImageView is created per image URL; the loader fills each one asynchronously.
        List<ImageView> images = new LinkedList<>();
        for (String imageUrl : model.getImages()){
            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            //在ImageLoader中更新ImageView所显示的图片
            loader.displayImage(imageUrl, image, MallApplication.displayImageOptions);
            images.add(image);
        }

        //显示产品图片
        infoView.images.setAdapter(new ProductImageAdapter(images));
        // Keeps the position label in step with the pager; the listener re-reads the model because
        // it can fire after this method has returned.
        infoView.images.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageSelected(int position) {
                ProductDetailActivity activity = activityRef.get();
                if(activity==null) return ;
                ProductDetailModel model = activity.getDataModel();
                //在产品说明中显示当前图片中位置
                infoView.cureentImage.setText("("+(position+1) + "/" + model.getImages().size()+")");
            }
        });

        // The label starts at the first image; with an empty image list it reads "(1/0)".
        infoView.cureentImage.setText("(1/"+model.getImages().size()+")");
        // The spec list gets a new adapter over the model's specifications, replacing any earlier
        // one.
        infoView.specs.setAdapter(new ProductSpecAdapter(activity,model.getSpecs()));
    }

    /**
     * 显示无产品提示
     * @param show 是否显示
     */
    public void showNoProduct(boolean show){
        // Does nothing once the container has been collected.
        View container = this.containerRef.get();
        if(container==null) return;
        View view = container.findViewById(R.id.product_no_data);
        if(show)
            view.setVisibility(View.VISIBLE);
        else
            view.setVisibility(View.GONE);
    }

    /**
     * 获得购买按钮
     * @return
     */
    public View getBuyButton(){
        // Looked up on each call, not cached; returns null once the container is gone.
        View container = this.containerRef.get();
        if(container == null) return null;
        return  container.findViewById(R.id.tv_toBuy);
    }

    /**
     * 获得添加购物车按钮
     * @return
     */
    public View getAddCartButton(){
        View container = this.containerRef.get();
        if(container == null) return null;

        return container.findViewById(R.id.tv_add2cart);
    }

    /**
     * 获得购物车链接按钮
     * @return
     */
    public View getCartLinkButton(){
        View container = this.containerRef.get();
        if(container == null) return null;
        return container.findViewById(R.id.ll_shaopcart_pd);
    }

    /**
     * 获得收藏按钮
     * @return
     */
    public View getFavoriteButton(){
        View container = this.containerRef.get();
        if (container == null) return null;
        return container.findViewById(R.id.iv_heart);
    }

    /**
     * 获得数量增加按钮
     * @return
     */
    public  View getCountAddButton(){
        View container = this.containerRef.get();
        if(container == null) return null;
        return container.findViewById(R.id.btn_increase);
    }
    /**
     * 获得数量减少按钮
     * @return
     */
    public  View getCountDecreaseButton(){
        View container = this.containerRef.get();
        if(container == null) return null;
        return container.findViewById(R.id.btn_decrease);
    }

    /**
     * Only a status of 0 changes the icon; any other value leaves the current drawable as it is.
     */
    public void updateFavoriteButton(int favoriteStatus){
        // 0 表示已收藏
        if(favoriteStatus == 0) {
            // The cast relies on the favorite view being an ImageView.
            ImageView button = (ImageView) this.getFavoriteButton();
            button.setImageResource(R.drawable.heart_highlight);
        }
    }

    /**
     * 更新数量的显示
     */
    public void updateCount(){
        ProductDetailActivity activity = this.activityRef.get();
        if(activity == null) return;
        ProductDetailModel model = activity.getDataModel();
        infoView.currCount.setText(""+model.getCount());
    }

    /**
     * 显示异步执行之前的进度条
     * @param status
     */
    public void showProgessBar(boolean status){
        View container = this.containerRef.get();
        if(container == null) return;
        View pb = container.findViewById(R.id.progressbar_pd);
        if(status){
            pb.setVisibility(View.VISIBLE);
        }else {
            pb.setVisibility(View.GONE);
        }
    }

    /**
     * 产品的基本属性
     */
    class BaseProductInfoView{
        TextView productName,price,stock,cureentImage,currCount;
        ViewPager images;
        AutoHeightListView specs;
        public BaseProductInfoView(View container){
            productName = (TextView)container.findViewById(R.id.tv_product_name);
            price = (TextView)container.findViewById(R.id.tv_product_price);
            stock = (TextView)container.findViewById(R.id.tv_product_stock);
            images = (ViewPager) container.findViewById(R.id.vf_product_images);
            cureentImage = (TextView)container.findViewById(R.id.tv_current_image);
            specs = (AutoHeightListView) container.findViewById(R.id.lv_product_speclist);
            currCount = (TextView)container.findViewById(R.id.tv_currCount);
        }
    }

    /**
     * 产品规格适配器
     */
    class ProductSpecAdapter extends BaseAdapter{
        private List<ProductDetailModel.Specification> items;
        private LayoutInflater inflater;

        public ProductSpecAdapter(Context context,List<ProductDetailModel.Specification> specification) {
            this.items = specification;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null specification list counts as empty.
            return items!=null?items.size():0;
        }

        @Override
        public Object getItem(int position) {
            if(position >=0 && position < getCount()){
                return this.items.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycled rows reuse the holder from their tag; the values are rebuilt on every bind
         * either way.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SpecHolder holder = null;
            if(convertView==null){
                holder = new SpecHolder();
                convertView = this.inflater.inflate(R.layout.product_detail_spec_item,null);
                holder.specname = (TextView) convertView.findViewById(R.id.tv_specname);
                holder.valList = (FlowLayout) convertView.findViewById(R.id.ll_val_list);
                convertView.setTag(holder);
            }else{
                holder = (SpecHolder) convertView.getTag();
            }

            ProductDetailModel.Specification item = items.get(position);
            holder.specname.setText(item.getName());
            // The flow layout is cleared first because a recycled row still holds the previous
            // specification's value views.
            holder.valList.removeAllViews();

            for (final ProductDetailModel.SpecificationValue value : item.getValues()) {
                // Each value gets its own inflated item, added to the flow layout before its text
                // and style are set.
                LinearLayout layout =(LinearLayout) inflater.inflate(R.layout.spec_value_item,null);
                LinearLayout container = (LinearLayout) layout.findViewById(R.id.item_container);
                holder.valList.addView(layout);
                TextView value_item_text = (TextView) layout.findViewById(R.id.tv_value_item);
                value_item_text.setText(value.getValue());

                // 选中样式变化
                ProductDetailActivity activity = activityRef.get();
                if(activity!=null) {
                    if(activity.getDataModel()!=null && activity.getDataModel().isSelected(value))
                        container.setBackgroundResource(R.drawable.spec_value_selected);
                    else container.setBackgroundResource(R.drawable.spec_value_item);
                }

                // The value is captured final so the handler knows which value was tapped; it
                // records the choice in the model and then hands control to the fragment.
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProductDetailActivity activity = activityRef.get();
                        if(activity==null)  return ;
                        ProductDetailModel model = activity.getDataModel();
                        model.addSelectSpecValue(value);
                        fragment.updateSilbingProduct();
                    }
                });
            }
            return convertView;
        }
        class SpecHolder{
            TextView specname;
            FlowLayout valList;
        }
    }

    /**
     * 产品图片适配器
     */
    public class ProductImageAdapter extends PagerAdapter {

        private List<ImageView> images; // 产品的多种不同角度的图片
        public ProductImageAdapter(List<ImageView> images){
            this.images = images;
        }

        @Override
        public int getCount() {
            return this.images!=null?this.images.size():0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the very view it added.
            return view == object;
        }

        /**
         * The removed ImageView stays in the list, so paging back to it re-adds the same instance.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager)container).removeView(this.images.get(position));
        }

        @Override
        public Object instantiateItem(View container, int position) {
            try {
                //容错设计，避免容器中添加两个相同的ImageView;如：容器中已经存在该组件对象抛出异常
                ((ViewPager) container).addView(images.get(position), 0);
            }catch (Exception ex){}
            // The same instance is returned whether or not the add succeeded, which keeps it
            // matching isViewFromObject.
            return images.get(position);
        }
    }
}
