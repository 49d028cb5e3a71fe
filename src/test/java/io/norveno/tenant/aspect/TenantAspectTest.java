/*
 * Checks how TenantAspect fans a job out over tenants, with worker bookkeeping and the application
 * lookup mocked. A method annotated with RunJobOnAllTenants is reached through a mocked join
 * point. The aspect is expected to run it once per active tenant that is not already marked
 * running, with each tenant bound in TenantContext and the MDC during its run. The aspect is built
 * for application billing, and the second test shows that a missing application ends in an
 * exception.
 */
package io.norveno.tenant.aspect;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.norveno.tenant.TenantContext;
import io.norveno.tenant.enumeration.RunJobOnAllTenants;
import io.norveno.tenant.model.Application;
import io.norveno.tenant.model.Tenant;
import io.norveno.tenant.persistence.ApplicationRepository;
import io.norveno.tenant.service.ParameterCacheableService;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

class TenantAspectTest {

    /**
     * Gives the mocked MethodSignature a real Method that carries the annotation; the worker key
     * the tests expect is ImagemJob-sync, not the annotation's jobName.
     */
    static class ImagemJob {
        @RunJobOnAllTenants(jobName = "Integracao-Imagem")
        public void sync() {
        }
    }

    private final ParameterCacheableService workers = mock(ParameterCacheableService.class);
    private final ApplicationRepository applications = mock(ApplicationRepository.class);
    private final TenantAspect aspect = new TenantAspect(workers, applications, "billing", true);

    private static Tenant tenant(String tenantId, boolean active) {
        Tenant tenant = new Tenant();
        tenant.setTenantId(tenantId);
        tenant.setActive(active);
        return tenant;
    }

    /**
     * Only the signature is stubbed here; each test stubs proceed itself.
     */
    private ProceedingJoinPoint jobJoinPoint() throws Exception {
        MethodSignature signature = mock(MethodSignature.class);
        when(signature.getMethod()).thenReturn(ImagemJob.class.getMethod("sync"));
        ProceedingJoinPoint joinPoint = mock(ProceedingJoinPoint.class);
        when(joinPoint.getSignature()).thenReturn(signature);
        return joinPoint;
    }

    @Test
    void runsOncePerActiveIdleTenantWithTheTenantBound() throws Throwable {
        Application application = new Application();
        // The five tenants cover each branch: off is inactive, busy is reported as running, fails
        // throws from the job, and a and z run normally; list order fixes the order of the runs.
        application.setTenants(List.of(tenant("a", true), tenant("off", false), tenant("busy", true), tenant("fails", true), tenant("z", true)));
        when(applications.findApplicationByName("billing")).thenReturn(Optional.of(application));
        when(workers.workerRunning("busy", "ImagemJob-sync")).thenReturn(true);
        ProceedingJoinPoint joinPoint = jobJoinPoint();
        List<String> seen = new ArrayList<>();
        // Records the tenant id and MDC value seen inside each run, which shows both are set
        // before proceed; throwing for fails checks that one tenant's failure does not stop the
        // loop.
        when(joinPoint.proceed()).thenAnswer(invocation -> {
            seen.add(TenantContext.getTenantId() + "/" + MDC.get("tenantId"));
            if ("fails".equals(TenantContext.getTenantId())) {
                throw new IllegalStateException("boom");
            }
            return TenantContext.getTenantId();
        });

        // z is the last tenant to run, and its return value is the one the aspect hands back.
        assertThat(aspect.runJobOnAllTenants(joinPoint)).isEqualTo("z");

        assertThat(seen).containsExactly("a/a", "fails/fails", "z/z");
        // Start and stop are each expected once per tenant that ran, fails included, so the stop
        // call must happen even when the job throws.
        for (String ran : List.of("a", "fails", "z")) {
            verify(workers).startWorker(ran, "ImagemJob-sync");
            verify(workers).stopWorker(ran, "ImagemJob-sync");
        }
        verify(workers, never()).startWorker(eq("off"), any());
        verify(workers, never()).startWorker(eq("busy"), any());
        // After the loop the tenant binding and the MDC key must both be cleared rather than left
        // at the last tenant.
        assertThat(TenantContext.getTenantId()).isNull();
        assertThat(MDC.get("tenantId")).isNull();
    }

    @Test
    void missingApplicationFails() throws Exception {
        // An empty lookup for billing must surface as an exception with the message Application
        // not found.
        when(applications.findApplicationByName("billing")).thenReturn(Optional.empty());
        ProceedingJoinPoint joinPoint = jobJoinPoint();
        assertThatThrownBy(() -> aspect.runJobOnAllTenants(joinPoint)).hasMessage("Application not found");
    }
}
