/*
 * Defines the Dagger component hierarchy for Hilt as nested abstract classes: a singleton root
 * with subcomponents for retained activity state, activities, view models, fragments, views and
 * services. A child is reachable from its parent only through a builder module listed in the
 * parent's modules; that module declares the child as a subcomponent and binds its Builder to
 * Hilt's matching generic builder type. Components also implement entry-point and
 * generated-injector interfaces, so Dagger generates the accessor and inject methods those
 * interfaces declare. The chain runs singleton, activity-retained, activity, fragment,
 * view-with-fragment, with view models under activity-retained, plain views under activity and
 * services under singleton.
 */
package edu.nornedor.birds.ebird;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivitySavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import edu.nornedor.birds.ebird.activities.MyChecklistsTabbedActivity_GeneratedInjector;
import edu.nornedor.birds.ebird.activities.SubmissionActivity_GeneratedInjector;
import edu.nornedor.birds.ebird.activities.audioshare.AudioShareActivity_GeneratedInjector;
import edu.nornedor.birds.ebird.activities.audioshare.AudioShareBottomSheetViewModel_HiltModules;
import edu.nornedor.birds.ebird.activities.audioshare.AudioShareBottomSheet_GeneratedInjector;
import edu.nornedor.birds.ebird.activities.audioshare.AudioShareViewModel_HiltModules;
import edu.nornedor.birds.ebird.activities.audioshare.di.AudioShareModule;
import edu.nornedor.birds.ebird.activities.audioshare.failedupload.FailedMediaUploadBottomSheet_GeneratedInjector;
import edu.nornedor.birds.ebird.activities.audioshare.failedupload.FailedMediaUploadViewModel_HiltModules;
import edu.nornedor.birds.ebird.activities.audioshare.metadata.MetadataBottomSheet_GeneratedInjector;
import edu.nornedor.birds.ebird.activities.audioshare.metadata.MetadataViewModel_HiltModules;
import edu.nornedor.birds.ebird.activities.audioshare.review.AudioReviewBottomSheet_GeneratedInjector;
import edu.nornedor.birds.ebird.activities.audioshare.review.AudioReviewViewModel_HiltModules;
import edu.nornedor.birds.ebird.activities.audioshare.speciesselection.SpeciesSelectionBottomSheet_GeneratedInjector;
import edu.nornedor.birds.ebird.activities.audioshare.speciesselection.SpeciesSelectionViewModel_HiltModules;
import edu.nornedor.birds.ebird.activities.audioshare.speciesselection.SpectrogramViewModel_HiltModules;
import edu.nornedor.birds.ebird.activities.audioshare.trim.AudioTrimBottomSheet_GeneratedInjector;
import edu.nornedor.birds.ebird.activities.audioshare.trim.AudioTrimViewModel_HiltModules;
import edu.nornedor.birds.ebird.fragments.SubmissionReviewFragment_GeneratedInjector;

import jakarta.inject.Singleton;

public final class EBirdApplication_HiltComponents {

    /**
     * Root component, carrying both the jakarta and javax Singleton annotations so bindings scoped
     * with either one are accepted here. Its modules supply the application context, the
     * audio-share bindings and the builders for its two children, the activity-retained and
     * service components. Implementing EBirdApplication_GeneratedInjector makes Dagger generate
     * injectEBirdApplication on this root.
     */
    @Component(modules = {ApplicationContextModule.class, AudioShareModule.class, ActivityRetainedCBuilderModule.class, ServiceCBuilderModule.class, HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class})
    @Singleton
    @javax.inject.Singleton
    public static abstract class SingletonC implements FragmentGetContextFix.FragmentGetContextFixEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint, ServiceComponentManager.ServiceComponentBuilderEntryPoint, SingletonComponent, GeneratedComponent, EBirdApplication_GeneratedInjector {
    }

    /**
     * Child of SingletonC through ActivityRetainedCBuilderModule. It lists the KeyModule of eight
     * view models, and ViewModelC lists the BindsModule of the same eight, so adding or removing a
     * view model means changing both lists together. Its builder modules let it create the
     * activity and view-model components.
     */
    @Subcomponent(modules = {HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class, ActivityCBuilderModule.class, ViewModelCBuilderModule.class, SpectrogramViewModel_HiltModules.KeyModule.class, SpeciesSelectionViewModel_HiltModules.KeyModule.class, MetadataViewModel_HiltModules.KeyModule.class, FailedMediaUploadViewModel_HiltModules.KeyModule.class, AudioTrimViewModel_HiltModules.KeyModule.class, AudioShareViewModel_HiltModules.KeyModule.class, AudioShareBottomSheetViewModel_HiltModules.KeyModule.class, AudioReviewViewModel_HiltModules.KeyModule.class, HiltWrapper_ActivitySavedStateHandleModule.class})
    public static abstract class ActivityRetainedC implements ActivityRetainedComponent, ActivityComponentManager.ActivityComponentBuilderEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint, GeneratedComponent {

        // ActivityRetainedCBuilderModule binds this to ActivityRetainedComponentBuilder, so Hilt's
        // generic managers can create the subcomponent without naming this class.
        @Subcomponent.Builder
        interface Builder extends ActivityRetainedComponentBuilder {
        }
    }

    /**
     * Per-activity component created by ActivityRetainedC, with modules for activity bindings,
     * default view-model factories, and fragment and view builders. Its three GeneratedInjector
     * interfaces supply the inject methods for MyChecklistsTabbedActivity, SubmissionActivity and
     * AudioShareActivity.
     */
    @Subcomponent(modules = {HiltWrapper_ActivityModule.class, HiltWrapper_DefaultViewModelFactories_ActivityModule.class, FragmentCBuilderModule.class, ViewCBuilderModule.class})
    public static abstract class ActivityC implements ActivityComponent, DefaultViewModelFactories.ActivityEntryPoint, HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint, FragmentComponentManager.FragmentComponentBuilderEntryPoint, ViewComponentManager.ViewComponentBuilderEntryPoint, GeneratedComponent, MyChecklistsTabbedActivity_GeneratedInjector, SubmissionActivity_GeneratedInjector, AudioShareActivity_GeneratedInjector {

        @Subcomponent.Builder
        interface Builder extends ActivityComponentBuilder {
        }
    }

    /**
     * Component in which Hilt view models are built, reached by HiltViewModelFactory through
     * ViewModelFactoriesEntryPoint. Because ActivityRetainedC creates it, it is a sibling of
     * ActivityC, so view models can see activity-retained and singleton bindings but none from
     * activities or fragments.
     */
    @Subcomponent(modules = {SpectrogramViewModel_HiltModules.BindsModule.class, SpeciesSelectionViewModel_HiltModules.BindsModule.class, MetadataViewModel_HiltModules.BindsModule.class, FailedMediaUploadViewModel_HiltModules.BindsModule.class, AudioTrimViewModel_HiltModules.BindsModule.class, AudioShareViewModel_HiltModules.BindsModule.class, AudioShareBottomSheetViewModel_HiltModules.BindsModule.class, AudioReviewViewModel_HiltModules.BindsModule.class, HiltWrapper_HiltViewModelFactory_ViewModelModule.class})
    public static abstract class ViewModelC implements ViewModelComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {

        @Subcomponent.Builder
        interface Builder extends ViewModelComponentBuilder {
        }
    }

    /**
     * Has no modules of its own, so every binding it offers comes from ActivityC and the
     * components above it.
     */
    @Subcomponent
    public static abstract class ViewC implements ViewComponent, GeneratedComponent {

        @Subcomponent.Builder
        interface Builder extends ViewComponentBuilder {
        }
    }

    /**
     * Per-fragment component created by ActivityC; it implements the injectors for six bottom
     * sheets from the audioshare packages and for SubmissionReviewFragment, and its one module
     * lets it build ViewWithFragmentC.
     */
    @Subcomponent(modules = {ViewWithFragmentCBuilderModule.class})
    public static abstract class FragmentC implements FragmentComponent, DefaultViewModelFactories.FragmentEntryPoint, ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint, GeneratedComponent, AudioShareBottomSheet_GeneratedInjector, FailedMediaUploadBottomSheet_GeneratedInjector, MetadataBottomSheet_GeneratedInjector, AudioReviewBottomSheet_GeneratedInjector, SpeciesSelectionBottomSheet_GeneratedInjector, AudioTrimBottomSheet_GeneratedInjector, SubmissionReviewFragment_GeneratedInjector {

        @Subcomponent.Builder
        interface Builder extends FragmentComponentBuilder {
        }
    }

    /**
     * Leaf component: it lists no modules and no builder module, so it creates no children.
     */
    @Subcomponent
    public static abstract class ViewWithFragmentC implements ViewWithFragmentComponent, GeneratedComponent {

        @Subcomponent.Builder
        interface Builder extends ViewWithFragmentComponentBuilder {
        }
    }

    /**
     * Direct child of SingletonC, so services can see singleton bindings but nothing from activity
     * or fragment components.
     */
    @Subcomponent
    public static abstract class ServiceC implements ServiceComponent, GeneratedComponent {

        @Subcomponent.Builder
        interface Builder extends ServiceComponentBuilder {
        }
    }

    /**
     * Every builder module below follows this pattern: the subcomponents attribute makes the child
     * a subcomponent of whichever component lists the module, and the Binds method exposes the
     * child's Builder under Hilt's generic type. Here SingletonC lists the module, so
     * ServiceComponentManager gets ServiceC.Builder through ServiceComponentBuilderEntryPoint.
     */
    @dagger.Module(subcomponents = {ServiceC.class})
    interface ServiceCBuilderModule {
        @Binds
        ServiceComponentBuilder bind(ServiceC.Builder builder);
    }

    /**
     * Listed by SingletonC, which exposes the builder through the activity-retained builder entry
     * point it implements.
     */
    @dagger.Module(subcomponents = {ActivityRetainedC.class})
    interface ActivityRetainedCBuilderModule {
        @Binds
        ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
    }

    /**
     * Listed by ActivityRetainedC, which hands the builder to ActivityComponentManager through
     * ActivityComponentBuilderEntryPoint.
     */
    @dagger.Module(subcomponents = {ActivityC.class})
    interface ActivityCBuilderModule {
        @Binds
        ActivityComponentBuilder bind(ActivityC.Builder builder);
    }

    /**
     * Listed by ActivityRetainedC, not ActivityC, which is what makes ViewModelC a sibling of the
     * activity component.
     */
    @dagger.Module(subcomponents = {ViewModelC.class})
    interface ViewModelCBuilderModule {
        @Binds
        ViewModelComponentBuilder bind(ViewModelC.Builder builder);
    }

    /**
     * Listed by ActivityC, so ViewC hangs off activities rather than fragments.
     */
    @dagger.Module(subcomponents = {ViewC.class})
    interface ViewCBuilderModule {
        @Binds
        ViewComponentBuilder bind(ViewC.Builder builder);
    }

    /**
     * Listed by ActivityC; FragmentComponentManager reaches the builder through
     * FragmentComponentBuilderEntryPoint.
     */
    @dagger.Module(subcomponents = {FragmentC.class})
    interface FragmentCBuilderModule {
        @Binds
        FragmentComponentBuilder bind(FragmentC.Builder builder);
    }

    /**
     * Listed by FragmentC, the only component here that declares ViewWithFragmentC as a
     * subcomponent.
     */
    @dagger.Module(subcomponents = {ViewWithFragmentC.class})
    interface ViewWithFragmentCBuilderModule {
        @Binds
        ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
    }

    /**
     * Private so the holder of the nested types cannot be instantiated from outside.
     */
    private EBirdApplication_HiltComponents() {
    }
}
