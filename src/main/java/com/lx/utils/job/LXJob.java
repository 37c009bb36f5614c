/*
 * Schedules job rows from the database as cron tasks; each run looks up a bean by the row's
 * className, calls its no-argument method, and emails recipients on failure. configureTasks must
 * have run before any add or delete, since both use the registrar and the pool it stores.
 * addScheduledTask and deleteSchedule keep the static scheduledChannel set of live job ids and
 * grow or shrink the pool by one thread per job. At startup run schedules every enabled, open row,
 * and the insert and update endpoints store a row and then reschedule it.
 */
package com.lx.utils.job;

import com.lx.entity.Result;
import com.lx.util.LX;
import com.lx.utils.EmailUtil;
import com.lx.utils.OS;
import com.lx.utils.constant.DefaultBaseConstant;

import io.swagger.annotations.ApiOperation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.logging.LogLevel;
import org.springframework.boot.logging.LoggingSystem;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import tk.mybatis.mapper.entity.Example;
import tk.mybatis.spring.annotation.MapperScan;

@Slf4j
@Configuration
@EnableScheduling
@RestController
@MapperScan("com.lx.utils.job")
public class LXJob implements SchedulingConfigurer, CommandLineRunner {

    private ScheduledTaskRegistrar scheduledTaskRegistrar;

    private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;

    /**
     * Ids of jobs that are currently scheduled; it is static, so it is shared by all instances,
     * and it is the only thing checked to block scheduling an id twice.
     */
    public static Set<String> scheduledChannel = new HashSet<>();

    @Autowired
    private LxJobTaskDao lxJobTaskDao;

    @GetMapping("/lxjob/queryLxJobTaskListPage")
    @ApiOperation(value = "查询定时任务分页列表")
    public Result<List<LxJobTask>> queryLxJobTaskListPage() {
        Example example = new Example(LxJobTask.class);
        // Filters only on isEnabled = "1", so rows whose isOpen is "0" are listed as well.
        example.createCriteria().andEqualTo("isEnabled", DefaultBaseConstant.Enabled.YES);
        return Result.ok(lxJobTaskDao.selectByExample(example));
    }

    @PostMapping("/lxjob/insertLxJobTask")
    @ApiOperation(value = "新增定时任务")
    public Result insertLxJobTask(@RequestBody LxJobTask dto) {
        // The id always comes from LX.getDate("yyMMddHHmmss"); any ljtId sent in the body is
        // overwritten.
        dto.setLjtId(LX.getDate("yyMMddHHmmss"));
        lxJobTaskDao.insertSelective(dto);
        // Scheduled only when both isOpen and isEnabled equal "1"; otherwise the row is stored and
        // stays idle until an update turns it on.
        if (DefaultBaseConstant.Enabled.YES.equals(dto.getIsOpen()) && DefaultBaseConstant.Enabled.YES.equals(dto.getIsEnabled()))
            addScheduledTask(new LXTask(dto));
        return Result.ok();
    }

    @PostMapping("/lxjob/updateLxJobTask")
    @ApiOperation(value = "更新定时任务")
    public synchronized Result updateLxJobTask(@RequestBody LxJobTask dto) {
        // Cancels the old schedule first; without this, addScheduledTask would find the id in
        // scheduledChannel and skip the new cron.
        deleteSchedule(dto.getLjtId());
        lxJobTaskDao.updateByPrimaryKeySelective(dto);
        // Reloads the full row, because the selective update skips null fields and dto may lack
        // the cron, class or method.
        dto = lxJobTaskDao.selectByPrimaryKey(dto.getLjtId());
        if (DefaultBaseConstant.Enabled.YES.equals(dto.getIsOpen()) && DefaultBaseConstant.Enabled.YES.equals(dto.getIsEnabled()))
            addScheduledTask(new LXTask(dto));
        return Result.ok();
    }

    @Override
    public void run(String... args) throws Exception {
        OS.getBean(LoggingSystem.class).setLogLevel("com.lx.utils.job", LogLevel.DEBUG);
        Example example = new Example(LxJobTask.class);
        // Same two-flag rule as insert and update, applied to every stored row at startup.
        example.createCriteria().andEqualTo("isEnabled", DefaultBaseConstant.Enabled.YES).andEqualTo("isOpen", DefaultBaseConstant.Enabled.YES);
        List<LxJobTask> tasks = lxJobTaskDao.selectByExample(example);
        if (LX.isNotEmpty(tasks)) {
            tasks.forEach(task -> addScheduledTask(new LXTask(task)));
        }
    }

    @Override
    public void configureTasks(ScheduledTaskRegistrar scheduledTaskRegistrar) {
        this.scheduledTaskRegistrar = scheduledTaskRegistrar;
        // Every cron task added later runs on the pool that setTaskExecutors returns.
        this.scheduledTaskRegistrar.setScheduler(setTaskExecutors());
    }

    /**
     * 创建线程池
     */
    @Bean
    public Executor setTaskExecutors() {
        // Starts with one core thread; each add raises the core size by one and each delete lowers
        // it by one, so it stays one above the number of scheduled jobs.
        scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
        return scheduledThreadPoolExecutor;
    }

    /**
     * 增加定时任务
     */
    public synchronized void addScheduledTask(LXTask lxTask) {
        // A repeated id is ignored, so calling this twice for one job schedules it once.
        if (!scheduledChannel.contains(lxTask.getTask().getLjtId())) {
            scheduledThreadPoolExecutor.setCorePoolSize(scheduledThreadPoolExecutor.getCorePoolSize() + 1);
            // Empties the registrar's task lists so that afterPropertiesSet below schedules only
            // this new cron; otherwise earlier tasks would be scheduled again.
            scheduledTaskRegistrar.setTriggerTasks(new HashMap<>());
            scheduledTaskRegistrar.setCronTasks(new HashMap<>());
            scheduledTaskRegistrar.setFixedRateTasks(new HashMap<>());
            scheduledTaskRegistrar.setFixedDelayTasks(new HashMap<>());
            // getTaskCycle must be a cron expression that Spring accepts; an invalid one throws
            // here, before the id is added to scheduledChannel.
            scheduledTaskRegistrar.addCronTask(lxTask, lxTask.getTask().getTaskCycle());
            // Schedules the listed tasks and records them in getScheduledTasks, which
            // deleteSchedule later searches.
            scheduledTaskRegistrar.afterPropertiesSet();
            scheduledChannel.add(lxTask.getTask().getLjtId());
            log.info("定时任务{}启动成功!", lxTask.getTask());
        }
    }

    /**
     * Runnable that keeps its LxJobTask, so deleteSchedule can map a scheduled task back to its
     * ljtId.
     */
    public class LXTask implements Runnable {

        private LxJobTask task;

        public LXTask(LxJobTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            // Called at the start of each run; the failure email below includes
            // OS.getLogTraceId().
            OS.setLogTraceId();
            log.info("开始执行任务" + task);
            try {
                // getDeclaredMethod finds only a no-parameter method declared on the bean's
                // runtime class, not one it inherits; invoking a private method fails with
                // IllegalAccessException.
                Object bean = OS.getBean(task.getClassName());
                bean.getClass().getDeclaredMethod(task.getMethodName()).invoke(bean);
            } catch (Exception e) {
                log.error("执行定时任务出错!", e);
                // Mail is sent only when both email.sendMember and the task's email field are set;
                // the task email is a comma-separated recipient list.
                if (LX.isNotEmpty(OS.getProperty("email.sendMember")) && LX.isNotEmpty(task.getEmail()))
                    EmailUtil.sendEmail(OS.getProperty("email.sendMember"), OS.getProperty("email.smtpPassword"), LX.LOCALHOST_IP + " 任务执行失败!==>" + task.getLjtId() + " : " + task.getTaskName(),
                            (e.getCause() == null ? e.getMessage() : e.getCause().getMessage()) + "\n" + OS.getProperty("es.esHosts") + " : " + OS.getLogTraceId(),
                            task.getEmail().split(","));
            }
            log.info("结束执行任务" + task);
        }

        public LxJobTask getTask() {
            return task;
        }

    }

    /**
     * 删除定时任务
     */
    public synchronized void deleteSchedule(String ljtId) {
        // Ids that are not scheduled return at once, without a scan.
        if (scheduledChannel.contains(ljtId)) {
            // Scans every scheduled task and matches LXTask runnables by ljtId.
            scheduledTaskRegistrar.getScheduledTasks().forEach(v -> {
                if (v.getTask().getRunnable() instanceof LXTask) {
                    LXTask t = (LXTask) v.getTask().getRunnable();
                    if (t.getTask().getLjtId().equals(ljtId)) {
                        v.cancel();
                        // The pool shrinks only if the id was really removed, which keeps the core
                        // size in step with scheduledChannel.
                        if (scheduledChannel.remove(ljtId))
                            scheduledThreadPoolExecutor.setCorePoolSize(scheduledThreadPoolExecutor.getCorePoolSize() - 1);
                        log.info("定时任务{}停止成功!", ljtId);
                        // This return leaves only the current lambda call; forEach still visits
                        // the remaining tasks.
                        return;
                    }
                }
            });
        }
    }

}
